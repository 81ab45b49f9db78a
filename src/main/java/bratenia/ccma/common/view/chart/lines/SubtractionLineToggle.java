package bratenia.ccma.common.view.chart.lines;

import bratenia.ccma.profiler.actions.BatchContext;

/**
 * Shows the subtraction line (spectrum less sum line) in the spectrum graph if it is hidden, hides it if it
 * is shown.
 */
public final class SubtractionLineToggle implements Runnable
{
	private final BatchContext host;

	public SubtractionLineToggle(BatchContext host)
	{
		this.host = host;
	}

	@Override
	public void run()
	{
		// Uses the sum line's helper, so both lines flip the same way on the graphics thread.
		SumLineToggle.toggle(host.getActions().subtractionLineDefinition);
	}
}
