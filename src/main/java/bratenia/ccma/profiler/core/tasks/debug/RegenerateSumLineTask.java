package bratenia.ccma.profiler.core.tasks.debug;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Debugging: drops the computed sum line so the graph computes and draws it again from the profile.
 */
public final class RegenerateSumLineTask extends BackgroundTask
{
	private final BatchContext host;

	public RegenerateSumLineTask(BatchContext host)
	{
		super(true, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		// The event is fired without changing the profile, so listeners drop the sum line and
		// compute it again.
		host.getMetadata().fire(Metadata.Key.PROFILE);
	}
}
