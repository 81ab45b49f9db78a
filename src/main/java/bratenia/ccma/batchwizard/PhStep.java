/*
 * Lets the user choose how pH is obtained for batch processing: automatically, from manually
 * entered pH and uncertainty values, or from a custom pH file. Controls and the shared
 * BatchProcessSettings model stay in sync both ways: user actions build a PhSettings through
 * buildSettings and write it to the model when the enabled inputs are valid, while PH_SETTINGS
 * model changes call refresh, which copies values back into the controls and revalidates. Choosing
 * a file runs a LoadPhFileTask through the host's task runner, whose apply stores the parsed
 * entries in the model and refreshes. Listeners registered in bindEvents stay attached until
 * detach removes them.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.application.FieldKeys;
import bratenia.ccma.core.ErrorDialogs;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.io.PhFileParser;
import bratenia.ccma.core.csi.PhEntry;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.common.ui.chooser.FileChooserSpec;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.ui.dialog.page.PageTask;
import bratenia.ccma.common.ui.dialog.task.session.SessionAction;
import bratenia.ccma.common.ui.form.FileChooserField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.gui.WizardMessages;
import bratenia.ccma.batchwizard.BatchProcessSettings.PhSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.SettingChange;

import java.nio.file.Path;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

//--------------------------------------------------------------------------------------------------
/**
 * Batch wizard step for configuring pH settings.
 */
final class PhStep extends WizardStep
   {
    /**
     * The three mode buttons join one ToggleGroup in the constructor, so selecting one deselects
     * the others.
     */
    private final RadioButton autoRadio = new RadioButton(WizardMessages.batchProcessWizPhAutoChoice$);
    private final RadioButton manualRadio = new RadioButton(WizardMessages.batchProcessWizPhManChoice$);
    private final RadioButton customRadio = new RadioButton(WizardMessages.batchProcessWizPhCustompHfile$);

    /**
     * Ticking this checkbox enables phInput when manual mode is selected; unticked, buildSettings
     * passes null for the pH value.
     */
    private final CheckBox phCheckbox = new CheckBox(WizardMessages.batchProcessWizPhPhCheckbox$);
    private final NumericField phInput = new NumericField(FieldKeys.PH, PHValue.DEFAULT.getValue());

    private final CheckBox uncertaintyCheckbox = new CheckBox(WizardMessages.batchProcessWizPhPhUncertaintyCheckbox$);
    /**
     * Starts at 0.5; like the pH value, it is only used when its checkbox is ticked.
     */
    private final NumericField uncertaintyInput = new NumericField(FieldKeys.PH_UNCERTAINTY, 0.5);

    /**
     * Built in the constructor rather than here because its spec needs the environment's base
     * directory.
     */
    private final FileChooserField fileChooser;

    /**
     * startLoad runs a load task only while this is true; apply sets it back to false once a file
     * has been processed.
     */
    private boolean loading = false;

    /**
     * Both listeners are kept in fields so unbindEvents can remove the exact instances that
     * bindEvents added.
     */
    private ModelListener refreshListener;
    private ChangeListener<String> textListener;

    //----------------------------------------------------------------------------------------------
    /**
     * Creates a new instance of this class for the given host.
     *
     * @param    environment
     *           The application environment.
     *
     * @param    host
     *           The host providing tasks to this wizard step.
     */
    PhStep(ProcessorContext environment, BatchProcessWizard host)
       {
        super("pHSettingsStep", host, WizardMessages.batchProcessWizPhSummary$);  // NON-NLS

        // The chooser opens in the environment's base directory and offers the pH file filter for
        // opening an existing file.
        FileChooserSpec spec = new FileChooserSpec(environment.getBaseDirectory());
        spec.setTitle(WizardMessages.batchProcessWizPhCustompHfile$);
        spec.getExtensionFilters().add(FileChooserSpec.PH_FILE_FILTER);
        fileChooser = new FileChooserField(null, spec, FileChooserField.Mode.FILE_OPEN);

        new ToggleGroup().getToggles().addAll(autoRadio, manualRadio, customRadio);
        autoRadio.setSelected(true);

        // Initializes the model with the default pH settings
        BatchProcessSettings settings = getHost().getModel();
        // Puts auto mode with no values, path or entries into the model before buildLayout,
        // because refresh reads the model's pH settings directly into the controls.
        settings.setPh(new PhSettings(true, null, null, false, null, null));

        // Layout runs first so its initial refresh happens before bindEvents attaches the model
        // listener and action handlers.
        buildLayout();
        bindEvents();
       }

    //----------------------------------------------------------------------------------------------
    /*
     * Overrides the inherited method to unbind any events added by this wizard step.
     */
    @Override
    protected void detach()
       {
        super.detach();
        // Runs after the inherited detach so the model listener and control handlers registered by
        // bindEvents no longer fire.
        unbindEvents();
       }

    //----------------------------------------------------------------------------------------------
    /*
     * Overrides the inherited method to load any custom pH files, if present.
     */
    @Override
    protected void startLoad()
       {
        super.startLoad();
        BatchProcessSettings settings = getHost().getModel();
        Path path = settings.getPh().getPath();
        // Re-parses the stored file only when a path exists and the loading flag is set; otherwise
        // the step keeps whatever entries the model already holds.
        if (path != null && loading) { getHost().getTaskRunner().run(new LoadPhFileTask(path)); }
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Adds the wizard step controls in the correct layout.
     */
    private void buildLayout()
       {
        HBox phRow = new HBox(LayoutScale.scale(1.0), phCheckbox, phInput);
        phRow.setAlignment(Pos.BASELINE_LEFT);

        Label plusMinus = new Label(WizardMessages.batchProcessWizPhPhPlusMinus$);
        HBox uncertaintyRow = new HBox(LayoutScale.scale(1.0), uncertaintyCheckbox, plusMinus, uncertaintyInput);
        uncertaintyRow.setAlignment(Pos.BASELINE_LEFT);

        // Decrease the gap between the plus-minus and the input box
        HBox.setMargin(plusMinus, new Insets(0, -LayoutScale.scale(0.5), 0, 0));

        // Create bindings for enabling/disabling based on checkbox selections
        phCheckbox.disableProperty().bind(manualRadio.selectedProperty().not());
        // phInput is editable only when manual mode is selected and its checkbox is ticked; for
        // example, manual mode with the checkbox cleared leaves it disabled.
        phInput.disableProperty().bind(manualRadio.selectedProperty().not().or(phCheckbox.selectedProperty().not()));

        uncertaintyCheckbox.disableProperty().bind(manualRadio.selectedProperty().not());
        uncertaintyInput.disableProperty().bind(manualRadio.selectedProperty().not().or(uncertaintyCheckbox.selectedProperty().not()));

        // The plus-minus label follows the uncertainty field, so both grey out together.
        plusMinus.disableProperty().bind(uncertaintyInput.disableProperty());

        // The file chooser is usable only in custom-file mode.
        fileChooser.disableProperty().bind(Bindings.not(customRadio.selectedProperty()));

        // Assemble this component
        Insets fileChooserInsets = new Insets(0, 0, 0, LayoutScale.scale(1.75));
        VBox.setMargin(fileChooser, fileChooserInsets);
        final double PH_FILE_CHOOSER_STRETCH = LayoutScale.scale(2.0);
        // Reduces the chooser's minimum width by a scaled amount of 2.0 so the indented chooser
        // needs less room.
        fileChooser.setMinWidth(fileChooser.getMinWidth() - PH_FILE_CHOOSER_STRETCH);

        VBox customRow = new VBox(LayoutScale.scale(0.5), customRadio, fileChooser);
        customRow.setMaxWidth(USE_PREF_SIZE);

        // The negative top margin pulls the pH and uncertainty rows up toward the manual button,
        // and the left inset indents them beneath it.
        Insets rowInsets = new Insets(-LayoutScale.scale(1.0), 0, 0, LayoutScale.scale(3.0));
        VBox.setMargin(phRow, rowInsets);
        VBox.setMargin(uncertaintyRow, rowInsets);

        VBox content = new VBox(LayoutScale.scale(2.0), autoRadio, manualRadio, phRow, uncertaintyRow, customRow);
        content.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        getChildren().add(content);

        // Initializes the control values and displays
        refresh();
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Adds the wizard step event bindings.
     */
    private void bindEvents()
       {
        BatchProcessSettings settings = getHost().getModel();

        // Updates the view as the model changes
        refreshListener = (t) -> refresh();
        // Only PH_SETTINGS changes trigger a refresh, so edits to other settings leave this view
        // alone.
        settings.addListener(refreshListener, SettingChange.PH_SETTINGS);

        // Updates the model as the view changes
        ActionHandler update = (e) ->
           {
            // A ticked checkbox requires a valid field before anything is written; an unticked
            // checkbox skips its field, since buildSettings then passes null for it.
            if ((!phCheckbox.isSelected() || phInput.isValid()) && (!uncertaintyCheckbox.isSelected() || uncertaintyInput.isValid()))
               {
                settings.setPh(buildSettings());
               }
           };
        // Radio buttons, checkboxes and Enter in a numeric field all share the same guarded update
        // handler.
        autoRadio.setOnAction(update);
        manualRadio.setOnAction(update);
        phCheckbox.setOnAction(update);
        phInput.setOnAction(update);

        uncertaintyCheckbox.setOnAction(update);
        uncertaintyInput.setOnAction(update);

        // Enables live validation as the user updates the input values
        textListener = (t, o, n) -> validate();
        // Revalidates on every text edit, so error messages appear before the user confirms with
        // an action.
        phInput.textProperty().addListener(textListener);
        uncertaintyInput.textProperty().addListener(textListener);

        // Switching to custom mode writes the settings immediately; loading the entries happens
        // separately when a file is chosen.
        customRadio.setOnAction(update);
        fileChooser.setOnAction((e) ->
           {
            Path selectedPath = fileChooser.getSelectedPath();
            // Each selection starts a new task; its apply stores the parsed entries on the model's
            // current pH settings and refreshes the view.
            getHost().getTaskRunner().run(new LoadPhFileTask(selectedPath));
           });

        // Sets the initial message and validity now that the handlers are in place.
        validate();
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Removes the wizard step event bindings.
     */
    private void unbindEvents()
       {
        // Mirrors bindEvents removal for removal; a handler left behind would keep writing to the
        // shared model after the step is detached.
        getHost().getModel().removeListener(refreshListener);
        autoRadio.setOnAction(null);
        manualRadio.setOnAction(null);
        phCheckbox.setOnAction(null);
        phInput.setOnAction(null);

        uncertaintyCheckbox.setOnAction(null);
        uncertaintyInput.setOnAction(null);

        phInput.textProperty().removeListener(textListener);
        uncertaintyInput.textProperty().removeListener(textListener);

        customRadio.setOnAction(null);
        fileChooser.setOnAction(null);
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Validates the wizard step state.
     */
    private void validate()
       {
        boolean allValid = true;
        StatusMessage validationMessage = null;
        // In custom-file mode only the loaded entries are checked: null means no file has been
        // loaded, and an empty map means the file yielded nothing.
        if (customRadio.isSelected())
           {
            BatchProcessSettings settings = getHost().getModel();
            Map<String, PhEntry> entries = settings.getPh().getEntries();
            if (entries == null)
               {
                allValid = false;
                validationMessage = new StatusMessage("Select a file containing pH information", Severity.ERR);
               }
            else if (entries.isEmpty())
               {
                allValid = false;
                validationMessage = new StatusMessage("Invalid file", Severity.ERR);
               }
           }
        else
           {
            // Both numeric fields are checked in order, pH first, whether or not their checkboxes
            // are ticked; the first invalid one supplies the message.
            for (NumericField numericField : new NumericField[]{phInput, uncertaintyInput})
               {
                if (!numericField.isValid())
                   {
                    allValid = false;
                    String txt = numericField.getErrorMessage(false);
                    validationMessage = new StatusMessage(txt, Severity.ERR);
                    break;
                   }
               }
           }
        setMessage(validationMessage);
        // Validity also requires buildSettings().isDefault() to be false, so settings that
        // PhSettings treats as default keep the step invalid even when every field passes.
        setValid(allValid && !buildSettings().isDefault());
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Builds the pH settings from the current step control values.
     *
     * @return  The pH settings from the current step control values.
     */
    private PhSettings buildSettings()
       {
        // Unticked fields become null, the path comes from the chooser in every mode, and the
        // entries come from the model because the load task stores them there rather than in a
        // control.
        return new PhSettings(autoRadio.isSelected(),
                              phCheckbox.isSelected() ? phInput.getValue().doubleValue() : null,
                              uncertaintyCheckbox.isSelected() ? uncertaintyInput.getValue().doubleValue() : null,
                              customRadio.isSelected(),
                              fileChooser.getSelectedPath(),
                              getHost().getModel().getPh().getEntries());
       }

    //----------------------------------------------------------------------------------------------
    /*
     * Overrides the inherited method to refresh the wizard step view from the model.
     */
    @Override
    protected void refresh()
       {
        super.refresh();
        BatchProcessSettings settings = getHost().getModel();
        PhSettings phSettings = settings.getPh();
        // manualRadio is never set here; when both auto and fromFile are false it keeps its
        // current state.
        autoRadio.setSelected(phSettings.auto);
        customRadio.setSelected(phSettings.fromFile);
        // Each checkbox mirrors whether the model holds a value, and each input is overwritten
        // only for a non-null value, so a cleared option keeps its last text.
        phCheckbox.setSelected(phSettings.ph != null);
        if (phSettings.ph != null)
           {
            phInput.setValue(phSettings.ph);
           }
        uncertaintyCheckbox.setSelected(phSettings.phTolerance != null);
        if (phSettings.phTolerance != null)
           {
            uncertaintyInput.setValue(phSettings.phTolerance);
           }
        validate();
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Loads pH information from a custom pH file.
     */
    private class LoadPhFileTask extends PageTask<BatchProcessSettings>
       {
        /**
         * The path to the pH file.
         */
        private final Path path;

        /**
         * The entries read from the pH file.
         */
        private Map<String, PhEntry> phEntries;

        //------------------------------------------------------------------------------------------
        /**
         * Creates a new instance of this class for the given file.
         *
         * @param    path
         *           The path to the pH file.
         */
        public LoadPhFileTask(Path path)
           {
            // Ties the task to this step, so getStep() in apply returns this step and its host.
            super(PhStep.this, SessionAction.CANCEL, false, true);
            this.path = path;
           }

        //------------------------------------------------------------------------------------------
        /*
         * Overrides the inherited method to load the entries from the custom pH file.
         */
        @Override
        protected void load()
            {
                try
                {
                    // Parses with the session's options and limits; the result is assigned only if
                    // parsing completes.
                    this.phEntries = PhFileParser.parse(this.path, getSession().getOptions(), getSession().getLimits());
                }
                catch (OutOfMemoryError e)
                {
                    // On running out of memory, any partial entries are dropped, the task is
                    // marked failed, the session closes, an error dialog is shown over the host
                    // window and the whole wizard is closed.
                    if (this.phEntries != null)
                    {
                        this.phEntries.clear();
                        this.phEntries = null;
                    }
                    setFailed(true);
                    getSession().close();

                    ErrorDialogs.showErrorDialog(PhStep.this.getHost().getWindow(),
                                                Messages.outOfMemoryDialogText$,
                                                Messages.outOfMemoryDialogTitleText$,
                                                true);
                    PhStep.this.getHost().close();
                }
            }

        //------------------------------------------------------------------------------------------
        /*
         * Overrides the inherited method to update the model with the loaded pH information.
         */
        @Override
        protected void apply()
           {
            BatchProcessSettings settings = getStep().getHost().getModel();
            // Entries are stored first and then cleared if the task was cancelled, so a cancelled
            // load leaves null and validate reports that a file is still needed.
            settings.getPh().setEntries(phEntries);
            if(isCancelled())
               {
                //  Do not use cancelled file
                settings.getPh().setEntries(null);
               }
            loading = false;
            // Refreshing re-runs validate, which turns the new entries into a valid state or an
            // error message.
            refresh();
           }

        //------------------------------------------------------------------------------------------
        /*
         * Overrides the inherited method to return the title text for the modal dialog.
         */
        @Override
        protected String getTitle()
           {
            // Shown as the title of the modal dialog while the file loads.
            return "Loading custom pH information from file";
           }
       }
   }
