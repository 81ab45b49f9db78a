package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Clears the colours assigned to the selected compounds, undoably.
 */
public final class ColorClearEdit
{
	private ColorClearEdit()
	{
	}

	/** @return the undoable edit clearing the colours of the selected compounds */
	public static BackgroundTask create(BatchContext host)
	{
		// Only the colour is removed; the other annotations are kept.
		return SelectionEdits.annotate(host, ActionStrings.adjustColorsClearActionName$, a -> a.withColor(null));
	}
}
