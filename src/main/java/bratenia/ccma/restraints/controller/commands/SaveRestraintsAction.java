/*
 * Editor action for saving restraints. It counts as restricted while the application is
 * unlicensed, creates a SaveRestraintsTask for the editor as its command, and clears the profile
 * by setting the model's profile to null. getEditor and getResEditor both return the base editor
 * cast to AutofitResEditor.
 */
package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.ccma.core.editor.model.EditorAction;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.restraints.io.SaveRestraintsTask;
import bratenia.utils.tasks.Task;

public final class SaveRestraintsAction extends EditorAction {

    /**
     * @param editor
     *            The Editor associated with this Action.
     * @param stateful
     *            flag passed on to the base action.
     */
    public SaveRestraintsAction(final AutofitResEditor editor, final boolean stateful) {
        super(editor, stateful);
    }

    protected AutofitResEditor getResEditor() {
        return (AutofitResEditor) super.getEditor();
    }

    @Override
    protected boolean isRestricted() {
        // The license is read on each call, so the result follows the current license state.
        return !Activation.getInstance().isLicensed();
    }

    @Override
    protected Task createCommand() {
        return new SaveRestraintsTask(getResEditor(), false);
    }

    @Override
    protected void clearProfile() {
        getResEditor().getModel().setProfile(null);
    }

	@Override
	protected EditorModel getEditor() {
		// Goes through getResEditor, which calls super.getEditor(), so this override does not call
		// itself.
		return getResEditor();
	}
}
