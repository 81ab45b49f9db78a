package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.core.editor.context.ContextAction;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.restraints.io.ClearRestraintsTask;
import bratenia.utils.commands.Command;

public final class ClearRestraintsAction
    extends ContextAction
{
    public ClearRestraintsAction(final AutofitResEditor context) {
        super(context);
    }

    @Override
    protected Command createCommand(final ContextHolder context) {
        AutofitResEditor resEditor = (AutofitResEditor) context;
        ClearRestraintsTask clearRestraintsTask = new ClearRestraintsTask(resEditor, true);
        return clearRestraintsTask;
    }
}
