package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Locks and unlocks the concentrations of the selected compounds, undoably; fits leave locked concentrations as they are.
 */
public final class ConcLockEdit
{
	private ConcLockEdit()
	{
	}

	/** @return the undoable edit setting the mark on the selected compounds */
	public static BackgroundTask add(BatchContext host)
	{
		// Only the lock flag changes; the concentrations stay as they are.
		return SelectionEdits.annotate(host, ActionStrings.adjustConcLocksAddLockActionName$, a -> a.withLocked(true));
	}

	/** @return the undoable edit clearing the mark from the selected compounds */
	public static BackgroundTask clear(BatchContext host)
	{
		// Unlocked concentrations can then be cleared or scaled again.
		return SelectionEdits.annotate(host, ActionStrings.clearConcLocks$, a -> a.withLocked(false));
	}
}
