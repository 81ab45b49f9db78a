package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Remembers the selected compounds, by library id, so that Restore Selection can select them again,
 * also in another document or a later run.
 */
public final class RememberSelectionTask extends BackgroundTask
{
	private final BatchContext host;

	public RememberSelectionTask(BatchContext host)
	{
		super(true, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		// Stores the ids in the preferences straight away, so another document or a later run can
		// restore them.
		RestoreSelectionTask.remember(host.getMetadata().getSelectedKeys());
	}
}
