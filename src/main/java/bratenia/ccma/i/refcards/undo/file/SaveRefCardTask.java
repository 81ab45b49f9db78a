package bratenia.ccma.i.refcards.undo.file;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.ccma.core.editor.document.SaveTask;
import bratenia.ccma.core.data.license.LicenseFeature;
import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.model.compounds.WeightUtils;
import bratenia.ccma.core.io.compound.CompoundFileIO;
import bratenia.ccma.refeditor.Messages;
import bratenia.ccma.refeditor.RefEditor;
import bratenia.ccma.refeditor2.RefEditorState;
import bratenia.utils.PlatformDetector;
import bratenia.utils.io.PathUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.checks.Checks;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Saves the current reference card as a metacompound file.
 * This extends the {@link SaveTask} with handling of the
 * ref card save location override.
 */
public class SaveRefCardTask extends SaveTask {
   /**
    * Directory created by this task, if any
    */
   private Path createdDirectory = null;

   //////////////////////////////////////////////////////////////////////////////
   // Constructor(s)
   //////////////////////////////////////////////////////////////////////////////

   /**
    * Creates a new SaveRefCardTask for the ref editor.
    *
    * @param document the ref editor to save
    * @param saveAs passed on to {@link SaveTask}
    */
   public SaveRefCardTask(RefEditor document, boolean saveAs) {
      super(document, saveAs);
   }

   //////////////////////////////////////////////////////////////////////////////
   // Methods
   //////////////////////////////////////////////////////////////////////////////

   protected RefEditor getDocument() {
      return (RefEditor)super.getEditorModel();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected FileChooser createFileChooser(Path savedTo) {
      FileChooser chooser = new FileChooser(getDocument().getLocation());

      chooser.setSelectedFile(savedTo);
      chooser.setTitle(Messages.saveMetaCompoundFileChooserTitle$);
      chooser.getFilters().add(FileChooser.METACOMPOUND_FILTER);
      chooser.setFilter(FileChooser.METACOMPOUND_FILTER);

      if (PlatformDetector.isMac()) {
         // On Mac this replaces the selection made above with the same name stripped of its
         // extension.
         chooser.setSelectedFile(PathUtils.stripExtension(savedTo));
      }

      return chooser;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void beforeSave() {
      super.beforeSave();

      // possibly show the one-time save folder introduction
      showSaveIntroduction();

      // check if we need to set up the save location for a new ref card
      RefEditorState state = getDocument().getState();
      // Raised by DefaultRefCardFile when the folder is missing, or by chooseFile after removing a
      // folder on cancel.
      if (state.getEnsureRefcardFolder()) {
         final Path refCardFolder = Paths.get(Config.getString("platform.refcards.override.location"));
         // On IOException the location is not changed and the flag stays set, so the next save
         // tries again.
         try {
            // check if we need to create the new save location
            if (!Files.exists(refCardFolder)) {
               // Only a folder this task actually created is recorded, so a cancel never deletes
               // one that already existed.
               createdDirectory = Files.createDirectories(refCardFolder);
            }

            // set our new save location
            getDocument().getLocation().setDirectory(refCardFolder);

            // reset to false after creating directory
            state.setEnsureRefcardFolder(false);

         } catch (IOException ioe) {
            // not able to create or set new location
            Log.log("WARNING: error encountered trying to create custom ref card location: " + refCardFolder);
         }
      }
   }

   /**
    * One-time save introduction dialog explains the reference card
    * save folder.
    */
   private void showSaveIntroduction() {
      // The preference is turned off before the dialog shows, so it appears once unless activation
      // is on, in which case it appears on every save.
      if (Activation.getInstance().isActivated() ||
          Config.getBoolean("refeditor.introduce.savefolder")) {
         Config.put("refeditor.introduce.savefolder", false);
         Dialogs.show(getDocument().getWindow(),
                                Messages.saveMetaCompoundIntroduceText$,
                                Messages.saveMetaCompoundIntroduceTitle$,
                                Dialogs.INFO,
                                true);
      }
   }

   /**
    * Override to ensure a directory created along the way is
    * removed again when the save is cancelled
    */
   @Override
   protected Path chooseFile() {
      Path chosenFile = super.chooseFile();

      // On cancel the folder created in beforeSave is deleted and the flag raised again, so the
      // next save recreates it. If the delete fails, the flag stays cleared.
      if (isCancelled() && createdDirectory != null) {
         try {
            Files.delete(createdDirectory);
            getDocument().getState().setEnsureRefcardFolder(true);
         } catch (IOException ioe) {
            Log.log("WARNING: error encountered trying to clean up created reference card dir: " + createdDirectory);
         }
      }

      return chosenFile;
   }

   /**
    * Creates a compound record from the ref editor state and
    * writes it to the given file.
    * A null record from the state results in a precondition
    * violation.
    *
    * {@inheritDoc}
    */
   @Override
   protected boolean write(Path toFile) {
      boolean success;
      Checks.checkThread(false);

      CompoundRecord record = getDocument().getState().toCompoundRecord(toFile);
      // A null record stops the save with a NullPointerException carrying this message, before
      // anything is written.
      Preconditions.checkNotNull(record, "ERROR: cannot save an invalid metacompound!");

      WeightUtils.validate();

      CompoundFileIO io = new CompoundFileIO();
      // The writer's result is returned unchanged as the save result.
      success = io.write(record, toFile);
      return success;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getDelayDialogText() {
      return Messages.saveMetaCompoundDelayDialogText$;
   }

   /**
    * Returning null means saving needs no license feature.
    */
   @Override
   protected LicenseFeature getRequiredFeature() {
      // no restrictions
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected EditorModel getEditorModel() {
      return getDocument();
   }
}
