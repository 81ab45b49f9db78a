package bratenia.ccma.i.refcards.undo;

import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.editor.undo.TaskFactory;
import bratenia.ccma.refeditor.RefEditor;
import bratenia.ccma.i.refcards.undo.file.RefCardLoadTask;
import bratenia.utils.tasks.Task;

/**
 * Creates
 * {@link bratenia.ccma.i.refcards.undo.file.RefCardLoadTask}s
 * for a ref editor.
 */
public final class ExitRefEditorAction extends TaskFactory {
   /**
    * Constructs a new ExitRefEditorAction with the given data
    * document context holder.
    *
    * @param document the document the action will operate on.
    */
   public ExitRefEditorAction(RefEditor document) {
      // createTask casts its context holder to RefEditor. A holder of any other type would throw
      // ClassCastException.
      super(document);
   }

   /**
    * Template construct for creating a new task
    */
   @Override
   protected Task createTask(ContextHolder contextHolder) {
      // NOTE: RefEditor is also a ContextHolder
      return new RefCardLoadTask((RefEditor)contextHolder, true);
   }
}
