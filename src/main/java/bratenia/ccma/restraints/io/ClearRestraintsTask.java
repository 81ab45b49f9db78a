/*
 * Load task that empties the session: after loading it resets the model to a new empty profile
 * with no selection. It offers to save only when the profile has active keys, using a plain save
 * rather than save-as.
 */
package bratenia.ccma.restraints.io;

import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.core.editor.document.LoadTask;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.utils.tasks.Task;

public final class ClearRestraintsTask extends LoadTask
{
	public ClearRestraintsTask(EditorModel editor, boolean fromActionEvent)
	{
		super(editor, fromActionEvent);
	}

	@Override
	protected void afterLoad()
	{
		getEditor().getModel().reset();
	}

	@Override
	protected boolean shouldPromptSave()
	{
		return true;
	}

	@Override
	protected Task createSaveTask()
	{
		return new SaveRestraintsTask(getEditor(), false);
	}

	protected void promptToSave()
	{
		if (!getEditor().getModel().isEmpty())
		{
			promptSave(this::createSaveTask);
		}
	}

	protected AutofitResEditor getEditor()
	{
		return (AutofitResEditor)super.getEditorModel();
	}
}
