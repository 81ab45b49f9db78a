/*
 * Defines the reference editor's file actions and keeps their enabled states in line with the
 * editor state. Each action, when fired, hands a task (new, open, save, close or exit) to the
 * editor's execute method. The handlers read refEditor only when fired, so they can be built in
 * field initializers before the constructor assigns the field. updateActions derives which actions
 * may run from three state flags.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.application.files.types.RefCardFile;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.editor.component.EditorActions;
import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.common.ui.action.core.AppActionBuilder;
import bratenia.ccma.i.refcards.undo.ExitRefEditorAction;
import bratenia.ccma.i.refcards.undo.file.OpenRefCardTask;
import bratenia.ccma.i.refcards.undo.file.RefCardLoadTask;
import bratenia.ccma.i.refcards.undo.file.SaveRefCardTask;
import bratenia.ccma.refeditor2.RefEditorState;

public final class FileActions
        extends EditorActions {
    /**
     * Set once by the constructor; every action handler and updateActions dereference it, so none
     * of them may run before construction finishes.
     */
    private RefEditor refEditor = null;

    /**
     * New and Open both build an OpenRefCardTask: New through the static create factory, Open with
     * a RefCardFile made without a path.
     */
    public final AppAction newAction = AppActionBuilder.create().name(Messages.openMetaCompoundNewActionName$)
            .icon("/graphics/icons/common/24x24/new.png").hotKey(Messages.openMetaCompoundNewActionHotKey$)
            .onAction(event -> refEditor.execute(OpenRefCardTask.create(refEditor))).build();

    public final AppAction openAction = AppActionBuilder.create().name(Messages.openMetaCompoundOpenActionName$)
            .icon("/graphics/icons/common/24x24/open.png").hotKey(Messages.openMetaCompoundOpenActionHotKey$)
            .onAction(event -> refEditor.execute(new OpenRefCardTask(refEditor, new RefCardFile()))).build();

    /**
     * Save and Save As build the same task type and differ only in the boolean passed, false here
     * and true below.
     */
    public final AppAction saveAction = AppActionBuilder.create().name(Messages.saveMetaCompoundSaveActionName$)
            .icon("/graphics/icons/common/24x24/save.png").hotKey(Messages.saveMetaCompoundSaveActionHotKey$)
            .onAction(event -> refEditor.execute(new SaveRefCardTask(refEditor, false))).build();

    public final AppAction saveAsAction = AppActionBuilder.create().name(Messages.saveMetaCompoundSaveAsActionName$)
            .icon("/graphics/icons/common/24x24/save.as.png")
            .onAction(event -> refEditor.execute(new SaveRefCardTask(refEditor, true))).build();

    /**
     * Close runs a RefCardLoadTask with true and borrows its hot key from the compound file
     * messages rather than this package's Messages.
     */
    public final AppAction closeAction = AppActionBuilder.create().name(Messages.closeMetaCompoundActionName$)
            .icon("/graphics/icons/common/24x24/folder.closed.png").hotKey(CompoundFileMessages.closeCompoundFileActionHotKey$)
            .onAction(event -> refEditor.execute(new RefCardLoadTask(refEditor, true))).build();

    public final AppAction exitAction = AppActionBuilder.create().name(Messages.exitRefEditorActionName$)
            .icon("/graphics/icons/common/24x24/exit.png")
            .onAction(event -> refEditor.execute(new ExitRefEditorAction(refEditor))).build();

    public FileActions(RefEditor editor) {
        super(editor);

        this.refEditor = editor;
    }

    @Override
    protected void updateActions()
    {
        super.updateActions();

        RefEditorState state = refEditor.getState();

        boolean projectOpen = state.isDocumentOpen();
        boolean readOnly = state.isReadOnly();
        boolean writable = state.isWritable();

        // New, Open and Exit stay enabled in every state, so a document can always be started or
        // opened and the editor can always be left.
        newAction.setEnabled(true);
        openAction.setEnabled(true);

        // Save needs an open document that is neither read-only nor reported unwritable, while
        // Save As skips the writable check. For example, an open, editable document whose
        // isWritable is false leaves Save disabled but Save As enabled.
        saveAction.setEnabled(projectOpen && !readOnly && writable);
        saveAsAction.setEnabled(projectOpen && !readOnly);
        exitAction.setEnabled(true);
    }
}
