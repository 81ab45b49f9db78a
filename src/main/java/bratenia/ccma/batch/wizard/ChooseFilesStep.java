/*
 * Drives the wizard step where the user picks one source profile file and a set of target files,
 * and keeps BatchEditConfig in step with both. Picking targets stores them in the config and
 * starts a scan task that keeps the CNX files; picking a profile stores its path and starts a read
 * task that loads its profiles, meta profile, spectrum and active compound keys. Config changes to
 * chosen files, CNX files or source profile, and page change events, each call refreshState, which
 * resyncs the target chooser, sets the valid flag and picks the status message. detach removes the
 * action handlers and both listeners.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.PageListener;
import bratenia.ccma.core.ui.dialog.wizard.ScanTask;
import bratenia.ccma.common.ui.dialog.page.PageTask;
import bratenia.ccma.common.ui.dialog.task.session.SessionAction;
import bratenia.ccma.common.ui.chooser.FileChooserSpec;
import bratenia.ccma.core.ui.files.FileKind;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.common.ui.form.FileChooserField;
import bratenia.ccma.common.ui.form.FileChooserField.Mode;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.batch.Messages;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.errors.read.ReadResult;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

/**
 * Wizard step that obtains the source profile and the target files.
 */
final class ChooseFilesStep extends ConfigurablePage <BatchEditConfig>
{
    public ChooseFilesStep (final BatchContext a_context, 
                            final PageHost <BatchEditConfig> a_host)
    {
        super ("chooseFilesStep", a_host, Messages.batchFileSelectionTitle$);
        Preconditions.checkNotNull (a_context);

        m_context = a_context;
        String title = Messages.batchEditWiz1SourceChooserTitleText$;
        // One spec, opening in the context's source directory with the default filter, is shared
        // by both choosers.
        FileChooserSpec config = new FileChooserSpec (a_context.getSourceDir ());
        config.setTitle (title);
        config.getExtensionFilters ().add (bratenia.ccma.core.ui.files.FileSpec.DEFAULT_FILTER);

        m_profileFileChooser = new FileChooserField (
                Messages.batchImportProfileFileChooserLabel$, config,
                Mode.FILE_OPEN);
        m_targetFilesChooser = new FileChooserField (
                Messages.batchImportProfileTargetFilesChooserLabel$, config,
                Mode.MULTI_OPEN);

        buildLayout ();
        bindListeners ();
        refreshState ();
    }

    @Override
    protected void detach()
    {
        unbindListeners ();
    }

    private void buildLayout ()
    {
        VBox vbox = new VBox (LayoutScale.scale (2.25),
                              m_profileFileChooser, m_targetFilesChooser);
        vbox.setAlignment (Pos.CENTER);
        vbox.setMaxSize (Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        getChildren ().addAll (vbox);
    }

    private void bindListeners ()
    {
        final BatchEditConfig cfg = getHost ().getModel();
        
        m_targetFilesChooser.setOnAction (a_event -> 
        {
            // The selection is copied into an array before it is handed to the config and the scan
            // task.
            Path [] files = m_targetFilesChooser.getSelectedFiles ().
                                        toArray (new Path [0]);
            cfg.setChosenFiles (files);

            // Once the user has made a choice, refreshState is allowed to show status messages.
            m_selectionPending = false;
            // When the task applies, its result replaces the config's CNX files.
            getHost ().getTaskRunner ().run (new ScanFilesTask (files));
        });

        m_profileFileChooser.setOnAction (a_event ->
        {
            // The path is stored before reading; ReadProfileTask sets it again, or sets it to null
            // if the file does not validate.
            cfg.setSourceProfile (m_profileFileChooser.getSelectedFile ());

            getHost ().getTaskRunner ().run (new ReadProfileTask ());
            m_selectionPending = false;
        });

        m_selectionListener = (a_model) -> refreshState ();

        // One listener covers the three change kinds that affect what refreshState shows.
        cfg.addListener (m_selectionListener, BatchEditConfig.ChangeType.CHOSEN_FILES,
                         BatchEditConfig.ChangeType.CNX_FILES,
                         BatchEditConfig.ChangeType.SOURCE_PROFILE);

        m_changeListener = new PageListener ()
        {
            @Override
            public void onChange ()
            {
                refreshState ();
            }
        };
        
        addPageListener (m_changeListener);
    }

    private void unbindListeners ()
    {
        m_targetFilesChooser.setOnAction (null);
        m_profileFileChooser.setOnAction (null);
        getHost ().getModel().removeListener (m_selectionListener);
        removePageListener (m_changeListener);
    }

    private void refreshState ()
    {
        BatchEditConfig cfg = getHost ().getModel();
        boolean hasFiles = cfg.getChosenFiles ().length > 0;
        boolean hasProfile = m_profileFileChooser.getSelectedFile () != null;
        // Valid needs at least one scanned CNX file, a selected profile and a non-empty compound
        // set from that profile; chosen files alone are not enough.
        boolean isValid = cfg.getCnxFiles().size () > 0 &&
                          hasProfile &&
                          cfg.getCompoundSrc ().getAll ().size () > 0;
        
        // The chooser is rewritten from the config only when the two differ in size or content,
        // for example after a failed scan resets the chosen files; an unchanged selection is left
        // alone.
        List <Path> files = Arrays.asList (cfg.getChosenFiles ());
        if (m_targetFilesChooser.getSelectedFiles ().size () != files.size () ||
            ! m_targetFilesChooser.getSelectedFiles (). containsAll (files))
        {
            m_targetFilesChooser.getSelectedFiles ().clear ();
            m_targetFilesChooser.getSelectedFiles ().addAll (files);
        }
        // The target chooser is locked while a task runs.
        m_targetFilesChooser.setDisable (isBusy());
        setValid (isValid);

        // No message is shown while busy or before the first choice, so a freshly opened page
        // shows no error.
        if (! (isBusy () || m_selectionPending))
        {
            // An empty compound set means either no profile has been picked yet, which gives a
            // hint, or the picked file yielded no compounds, which gives an error.
            if (cfg.getCompoundSrc ().getAll ().size () == 0)
            {
                // chose a profile?
                if (m_profileFileChooser.getSelectedFile () == null)
                    setMessage (Messages.batchEditWiz3chooseProfiledCNXMsg$, 
                                Severity.INFO);
                else
                    setMessage (Messages.batchImportProfileFileNotValid$,
                                Severity.ERR);
            }
            else if (isValid)
            {
                int count = cfg.getCnxFiles ().size ();
                String message;
                // One file uses the singular text; otherwise the count is formatted into the
                // plural text, so 3 files give the plural message with 3.
                if (count == 1) 
                    message = Messages.singular (Messages.batchEditWiz1SomeCNXChosenMsg$);
                else
                    message = Messages.printf (Messages.plural (Messages.batchEditWiz1SomeCNXChosenMsg$), count);
                setMessage (message, Severity.OK);
            }
            else
            {
                // Here compounds exist but the page is invalid, so CNX files or a selected profile
                // are missing; with no chosen files the no-target text is used, while chosen files
                // in which the scan found no CNX file give the no-source text.
                String msg = Messages.batchImportProfileNoSourceFile$;
                if (! hasFiles)
                    msg = Messages.batchImportProfileNoTargetFiles$;
                setMessage (msg, Severity.ERR);
            }
        }
        else 
            setMessage(null);
    }

    private class ScanFilesTask extends ScanTask <BatchEditConfig> 
    {
        protected ScanFilesTask (Path [] a_files)
        {
            // Scans the chosen paths and keeps only files with CNX extensions.
            super (ChooseFilesStep.this, a_files, 
                   new bratenia.ccma.core.ui.file.ExtensionFilter (FileKind.CNX.extensions ()));

        }

        @Override
        protected String getTitle ()
        {
            return Messages.batchEditWiz1ScanningDelayMsg$;
        }

        @Override
        protected void apply ()
        {
            BatchEditConfig cfg = getStep ().getHost ().getModel();
            // On failure both the chosen files and the CNX files are reset, and the resulting
            // model change clears the target chooser through refreshState.
            if (! hasFailed ())
                cfg.setCnxFiles (getFiles ());
            else 
            {
                cfg.setChosenFiles (null);
                cfg.setCnxFiles (null);
            }
        }
    }

    private class ReadProfileTask extends PageTask <BatchEditConfig> 
    {
        protected ReadProfileTask ()
        {
            super (ChooseFilesStep.this, SessionAction.NONE, false, false);
            m_owner = ChooseFilesStep.this;
        }

        @Override
        protected void load ()
        {
            // The path comes from the chooser field, not from the config.
            Path profile = m_owner.m_profileFileChooser.getSelectedFile ();
            ReadResult validity = CnxFiles.validate (profile);  
            // The file is parsed only after it validates; otherwise the result is reported through
            // the context's error handler.
            if (validity == ReadResult.SUCCESS) 
            {
                SampleFile contents = CnxFiles.read (profile);
                m_profileItems = contents.profiles ();
                MetaProfile prof = m_profile = contents.profile ();
                m_profileSpectrum = new Spectrum (contents.spectrumData ());
                m_owner.getHost()
                                          .getModel().setSourceProfile (profile);
                // A file without a meta profile leaves the selection as the empty set, so
                // refreshState then reports the file as not valid.
                if (prof != null)
                    m_profileSelection = BatchEditConfig.newMpSet (prof.activeKeys ());
            }
            else
            {
                m_owner.getHost()
                                          .getModel().setSourceProfile (null);
                // The profile list stays empty and the meta profile and spectrum stay null on this
                // path.
                m_profileSelection = BatchEditConfig.EMPTY_MP_SET;
                ReadResult.report (validity, m_owner.m_context.getErrorHandler ());
            }
        }

        @Override
        protected void apply ()
        {
            // All four values are written unconditionally, so after a failed read the empty set,
            // empty list and two nulls overwrite anything left by an earlier profile.
            BatchEditConfig cfg = m_owner.getHost ().getModel();
            cfg.setCompoundSrc (m_profileSelection);
            cfg.setProfiles (m_profileItems);
            cfg.setIdealTransformsMp (m_profile);
            cfg.setIdealTransformsSpectrum (m_profileSpectrum);
        }

        @Override
        protected String getTitle ()
        {
            return Messages.batchEditWiz2ReadingProfiledDelayMsg$;
        }


        /**
         * The empty-set default is what apply writes when the file has no meta profile or fails to
         * validate.
         */
        private CompoundSet m_profileSelection = BatchEditConfig.EMPTY_MP_SET;
        private MetaProfile m_profile;
        private Spectrum m_profileSpectrum;
        private ArrayList <MetaProfile> m_profileItems = new ArrayList <MetaProfile> ();
        private final ChooseFilesStep m_owner;
    }


    /** back-pointer to the batch context */
    private final BatchContext m_context;
    private final FileChooserField m_profileFileChooser;
    private final FileChooserField m_targetFilesChooser;
    /**
     * True until the user first acts on either chooser; while it is set, refreshState shows no
     * message.
     */
    private boolean m_selectionPending = true;
    private ModelListener m_selectionListener;
    private PageListener m_changeListener;
}
