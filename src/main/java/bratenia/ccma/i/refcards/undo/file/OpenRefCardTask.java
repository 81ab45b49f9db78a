package bratenia.ccma.i.refcards.undo.file;

import bratenia.ccma.application.tasks.options.MetaCompoundOptions;
import bratenia.ccma.application.tasks.options.TaskOptions;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.document.LoadResult;
import bratenia.ccma.core.editor.document.OpenTask;
import bratenia.ccma.core.io.compound.CompoundFileIO;
import bratenia.ccma.refeditor.Messages;
import bratenia.ccma.refeditor.RefEditor;
import bratenia.ccma.refeditor2.RefEditorState;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;

/**
 * Loads a metacompound from file.
 */
public class OpenRefCardTask extends OpenTask {
   /**
    * Creates a new OpenRefCardTask for the supplied document, to start a new reference card
    *
    * @param document the ref editor to create a new reference card in
    */
   public static OpenRefCardTask create(RefEditor document) {
      // Fail at once on null, before the task is built.
      Preconditions.checkNotNull(document);

      // The new.metacompound option sends chooseFile, load, finishLoad and the delay text down the
      // new-card branch.
      return new OpenRefCardTask(document,
                                            new MetaCompoundOptions(ImmutableMap.<String, Object>of("new.metacompound", Boolean.TRUE)));
   }

   //////////////////////////////////////////////////////////////////////////////
   // Methods
   //////////////////////////////////////////////////////////////////////////////

   /**
    * Creates a new OpenTask for the supplied ref editor, perhaps for editing
    *
    * @param document the ref editor to load the metacompound into
    */
   public OpenRefCardTask(EditorModel document,
                                       MetaCompoundOptions options) {
      super(document, options);
   }

   /**
    * Creates a file chooser to load metacompound.
    */
   @Override
   protected FileChooser createFileChooser() {
      FileChooser fileChooser = new FileChooser(getDocument().getLocation());
      fileChooser.setTitle(Messages.openMetaCompoundFileChooserTitle$);
      fileChooser.getFilters().add(FileChooser.METACOMPOUND_FILTER);
      fileChooser.setFilter(FileChooser.METACOMPOUND_FILTER);

      return fileChooser;
   }

   /**
    * If the current editor state supports a metacompound, then skip closing existing document
    */
   @Override
   protected void closeCurrentDocument() {
      // only remove the state if its not already a reference card
      if (!this.getDocument().getState().isRefCard()) {
         // An editor that already holds a ref card keeps its state; load then replaces its
         // contents.
         super.closeCurrentDocument();
      }
   }

   /**
    * Returns a RefCardLoadTask for the ref editor.
    * @return the load task
    */
   @Override
   protected Task createLoadTask() {
      return new RefCardLoadTask(getDocument(), false);
   }

   /**
    * If the option indicates that a new refcard is being created,
    * then this returns null. Otherwise, it returns the
    * delay dialog text.
    *
    * @return the delay dialog text
    */
   @Override
   protected String getDelayDialogText() {
      // A new card reads nothing from disk, so no delay text is given for it.
      String text = null;

      if (!getOptions().isNewMetaCompound()) {
         text = Messages.openMetaCompoundDelayDialogText$;
      }

      return text;
   }

   /**
    * Returns a SaveRefCardTask for the ref editor.
    */
   @Override
   protected Task createSaveTask() {
      return new SaveRefCardTask(getDocument(), false);
   }

   /**
    * Uses the new document path when a new refcard is being created.
    */
   @Override
   protected Path chooseFile() {
      if (getOptions().isNewMetaCompound()) {
         // A new card shows no file chooser; DefaultRefCardFile treats this placeholder path as
         // not user chosen and builds a default name.
         return NEW_DOCUMENT_PATH;
      }
      return super.chooseFile();
   }

   /**
    * If the {@code new.metacompound}
    * boolean option is set, then creates a new refcard.
    * Otherwise, reads the metacompound file.
    *
    * @param file the path of the metacompound file to load
    * @return the load result, SUCCESS or FAILURE
    */
   @Override
   protected LoadResult load(Path file) {
      // FAILURE is kept unless one of the branches below succeeds.
      LoadResult result = LoadResult.FAILURE;

      RefEditorState state = getDocument().getState();

      if (getOptions().isNewMetaCompound()) {
         // A new card only clears the state, so this branch always succeeds.
         state.reset();
         result = LoadResult.SUCCESS;
      } else {
            CompoundRecord record = new CompoundFileIO()
                                            .read(file);
            // A null record from the reader leaves FAILURE, and the state is not touched.
            if (record != null) {
               result = LoadResult.SUCCESS;
            }

            if (result == LoadResult.SUCCESS) {
               // The record and its file go into the state together, so the state knows its
               // source.
               state.loadFrom(record, file);
            }
      }

      return result;
   }

   /**
    * For a new refcard, clears the state flags; otherwise passes on to the parent.
    */
   @Override
   protected void finishLoad(Path sourceFile) {
      if (getOptions().isNewMetaCompound()) {
         // A new card skips the parent's finishLoad and is marked not dirty, so an untouched new
         // card counts as unmodified.
         final EditorModelBase state = this.getDocument().getState();
         state.setDirty(false);
         state.setDirty(false);
         state.setDirty(false);
      } else {
         super.finishLoad(sourceFile);
      }
   }

   //////////////////////////////////////////////////////////////////////////////
   // Member functions
   //////////////////////////////////////////////////////////////////////////////

   protected MetaCompoundOptions getOptions() {
      // The cast holds because the only constructor takes MetaCompoundOptions.
      return (MetaCompoundOptions)super.getTaskOptions();
   }

   protected RefEditor getDocument() {
      // The cast requires a RefEditor; the public constructor accepts any EditorModel, and
      // anything else fails here with ClassCastException.
      return (RefEditor)super.getEditorModel();
   }

   /**
    * The base class reads the model and options through these overrides, which return the narrowed
    * types.
    */
   @Override
   protected EditorModel getEditorModel() {
      return getDocument();
   }

   @Override
   protected TaskOptions getTaskOptions() {
      return getOptions();
   }
}
