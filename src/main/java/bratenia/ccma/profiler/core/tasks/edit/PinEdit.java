package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Pins and unpins the selected compounds of the main profile, undoably.
 */
public final class PinEdit
{
	private PinEdit()
	{
	}

	/** @return the undoable edit setting the mark on the selected compounds */
	public static BackgroundTask add(BatchContext host)
	{
		// Only the pinned flag changes.
		return SelectionEdits.annotate(host, ActionStrings.adjustPinsAddPinActionName$, a -> a.withPinned(true));
	}

	/** @return the undoable edit clearing the mark from the selected compounds */
	public static BackgroundTask clear(BatchContext host)
	{
		// The other annotations are kept.
		return SelectionEdits.annotate(host, ActionStrings.adjustPinsUnpinActionName$, a -> a.withPinned(false));
	}
}
