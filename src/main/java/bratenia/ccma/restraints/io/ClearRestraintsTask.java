package bratenia.ccma.restraints.io;

import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.core.editor.document.LoadTask;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.utils.tasks.Task;

public final class ClearRestraintsTask extends LoadTask
{
	public ClearRestraintsTask(EditorModel profiler, boolean interactive)
	{
		super(profiler, interactive);
	}

	@Override
	protected void afterLoad()
	{
		getProfiler().getModel().reset();
	}

	@Override
	protected boolean shouldPromptSave()
	{
		return true;
	}

	@Override
	protected Task createSaveTask()
	{
		return new SaveRestraintsTask(getProfiler(), false);
	}

	protected void promptToSave()
	{
		if (!getProfiler().getModel().isEmpty())
		{
			promptSave(this::createSaveTask);
		}
	}

	protected AutofitResEditor getProfiler()
	{
		return (AutofitResEditor)super.getEditorModel();
	}
}
