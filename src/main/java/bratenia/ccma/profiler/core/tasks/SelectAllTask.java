/*
 * Calls selectAll on the selection model of the host's compound table, inside Checks.run like the
 * other tasks here that touch the table.
 */
package bratenia.ccma.profiler.core.tasks;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Selects every compound of the compound table.
 */
public final class SelectAllTask extends BackgroundTask
{
	private final BatchContext host;

	public SelectAllTask(BatchContext host)
	{
		super(true, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		Checks.run(() -> host.getTable().getSelectionModel().selectAll());
	}
}
