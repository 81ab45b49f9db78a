package bratenia.ccma.profiler.tools.operations;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Runs a concentration fit from the region popup menu, undoably as the fit is.
 */
public final class FitOperation extends BackgroundTask
{
	/** @param fit the fit, from {@link bratenia.ccma.profiler.tools.operations.fit.FitModels} */
	public FitOperation(BatchContext host, Runnable fit)
	{
		// Undo is left to the fit itself; this class only runs it as a background task.
		super(host, fit);
	}
}
