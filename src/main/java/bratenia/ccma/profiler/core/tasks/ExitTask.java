/*
 * Runs a CloseSpectrumTask inline and disposes the host only when that close was not cancelled, so
 * a cancelled close keeps the window open.
 */
package bratenia.ccma.profiler.core.tasks;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.file.CloseSpectrumTask;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Closes the Profiler's window, first asking whether to save a changed document.
 */
public final class ExitTask extends BackgroundTask
{
	private final BatchContext host;

	public ExitTask(BatchContext host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		CloseSpectrumTask close = new CloseSpectrumTask(host, true);
		// Called directly rather than through host.execute, so isCancelled can be read as soon as
		// it returns.
		close.run();
		if (!close.isCancelled())
		{
			Checks.run(host::dispose);
		}
	}
}
