/*
 * Task factory for the restraints editor whose task is a ClearRestraintsTask, created with the
 * flag true.
 */
package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.core.editor.undo.TaskFactory;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.restraints.io.ClearRestraintsTask;
import bratenia.utils.tasks.Task;

public final class ClearRestraintsAction
    extends TaskFactory
{
    public ClearRestraintsAction(final AutofitResEditor context) {
        super(context);
    }

    @Override
    protected Task createTask(final ContextHolder context) {
        // The context is cast back to AutofitResEditor. Any other holder type throws
        // ClassCastException.
        return new ClearRestraintsTask((AutofitResEditor) context, true);
    }
}
