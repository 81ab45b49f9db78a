package bratenia.ccma.restraints.io;

import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.common.editor.tasks.ClearTask;
import bratenia.ccma.common.editor.tasks.Editor;
import bratenia.utils.tasks.Task;

public final class ClearRestraintsTask extends ClearTask
{
	public ClearRestraintsTask(Editor profiler, boolean interactive)
	{
		super(profiler, interactive);
	}

	@Override
	protected void clear()
	{
		getProfiler().getModel().reset();
	}

	@Override
	protected boolean shouldPromptToSave()
	{
		return true;
	}

	@Override
	protected Task createSaveTask()
	{
		return new SaveRestraintsTask(getProfiler(), false);
	}

	@Override
	protected void promptToSave()
	{
		if (!getProfiler().getModel().isEmpty())
		{
			super.promptToSave();
		}
	}

	@Override
	protected AutofitResEditor getProfiler()
	{
		return (AutofitResEditor)super.getProfiler();
	}
}
