package bratenia.ccma.profiler.tools.operations.fit;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ConcentrationFit;

/**
 * The concentration fits the region popup menu offers.
 */
public final class FitModels
{
	/**
	 * Only static factories; the private constructor keeps the class from being instantiated.
	 */
	private FitModels()
	{
	}

	/** @return the full concentration fit, with its options dialog */
	public static Runnable withDialog(BatchContext host)
	{
		return ConcentrationFit.create(host);
	}

	/** @return the quick concentration fit, without a dialog */
	public static Runnable withoutDialog(BatchContext host)
	{
		return ConcentrationFit.createQuick(host);
	}
}
