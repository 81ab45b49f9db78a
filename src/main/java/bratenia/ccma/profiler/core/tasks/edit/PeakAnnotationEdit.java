package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Adds and clears the peak annotations of the selected compounds, undoably.
 */
public final class PeakAnnotationEdit
{
	private PeakAnnotationEdit()
	{
	}

	/** @return the undoable edit setting the mark on the selected compounds */
	public static BackgroundTask add(BatchContext host)
	{
		// Only the peak annotation flag changes.
		return SelectionEdits.annotate(host, ActionStrings.adjustPeakAnnotationsAddAnnotationActionName$, a -> a.withPeakAnnotated(true));
	}

	/** @return the undoable edit clearing the mark from the selected compounds */
	public static BackgroundTask clear(BatchContext host)
	{
		// The other annotations are kept.
		return SelectionEdits.annotate(host, ActionStrings.clearPeakAnnotations$, a -> a.withPeakAnnotated(false));
	}
}
