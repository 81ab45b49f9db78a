package bratenia.ccma.i.refcards.undo.file;

import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.ccma.core.editor.document.LoadTask;
import bratenia.ccma.refeditor.RefEditor;
import bratenia.utils.tasks.Task;

/**
 * Loads a reference card into the ref editor.
 */
public final class RefCardLoadTask extends LoadTask {
   /**
    * Constructs a new LoadTask for the supplied ref editor.
    *
    * @param document the ref editor to load into
    * @param fromActionEvent passed on to {@link LoadTask}
    */
   public RefCardLoadTask(EditorModel document, boolean fromActionEvent) {
      super(document, fromActionEvent);
   }

   /**
    * Resets the editor state after loading.
    */
   @Override
   protected void afterLoad() {
      // The editor state is reset once loading has finished.
      getDocument().getState().reset();
   }

   /**
    * Always {@code true} for reference cards.
    */
   @Override
   protected boolean shouldPromptSave() {
      // Always prompt to save before loading, using the save task below.
      return true;
   }

   /**
    * Sub-classes will create a save task object for the preAction
    * @return a Task
    */
   @Override
   protected Task createSaveTask() {
      return new SaveRefCardTask(getDocument(), false);
   }

   /**
    * If the current editor state supports a reference card, then skip closing existing document.
    */
   @Override
   protected void closeCurrentDocument() {
      // only remove the state if its not already a reference card
      if (!this.getDocument().getState().isRefCard()) {
         // An editor that already holds a ref card keeps its state instead of being closed.
         super.closeCurrentDocument();
      }
   }

   protected RefEditor getDocument() {
      // The cast requires the document passed to the constructor to be a RefEditor.
      return (RefEditor)super.getEditorModel();
   }

   @Override
   protected EditorModel getEditorModel() {
      return getDocument();
   }
}
