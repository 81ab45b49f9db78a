package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Stars and unstars the selected compounds of the main profile, undoably.
 */
public final class StarEdit
{
	private StarEdit()
	{
	}

	/** @return the undoable edit setting the mark on the selected compounds */
	public static BackgroundTask add(BatchContext host)
	{
		return SelectionEdits.annotate(host, ActionStrings.adjustStarsAddStarActionName$, a -> a.withStarred(true));
	}

	/** @return the undoable edit clearing the mark from the selected compounds */
	public static BackgroundTask clear(BatchContext host)
	{
		return SelectionEdits.annotate(host, ActionStrings.adjustStarsUnstarActionName$, a -> a.withStarred(false));
	}
}
