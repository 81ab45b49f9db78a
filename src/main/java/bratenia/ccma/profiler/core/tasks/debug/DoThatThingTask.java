package bratenia.ccma.profiler.core.tasks.debug;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;
import bratenia.utils.logging.Log;

/**
 * Debugging: moves the main profile's entries of each compound to the library's newest version of that
 * compound (same UUID), undoably.
 */
public final class DoThatThingTask extends ProfileEdit
{
	public DoThatThingTask(BatchContext host)
	{
		// updateAll returns how many compounds moved; the count is only logged, nothing is shown
		// to the user.
		super(host, "do that thing", (spectrum, profile) -> Log.info(profile.updateAll() + " compounds moved to their newest library version"));
	}
}
