package bratenia.ccma.common.view.chart.lines;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

import javafx.scene.control.CheckMenuItem;

/**
 * Shows the sum line in the spectrum graph if it is hidden, hides it if it is shown.
 */
public final class SumLineToggle implements Runnable
{
	private final BatchContext host;

	public SumLineToggle(BatchContext host)
	{
		this.host = host;
	}

	@Override
	public void run()
	{
		toggle(host.getActions().sumLineDefinition);
	}

	/** Flips the shown state of a line on the graphics thread. */
	static void toggle(CheckMenuItem line)
	{
		// Reads and sets within one run, so the flip uses the state at run time. setSelected does
		// not fire the item's action.
		Checks.run(() -> line.setSelected(!line.isSelected()));
	}
}
