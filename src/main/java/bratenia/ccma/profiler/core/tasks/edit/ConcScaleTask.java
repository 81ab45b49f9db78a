package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;

/**
 * Multiplies the concentrations of the selected compounds by a factor the user gives, undoably; locked and
 * unknown concentrations are left as they are.
 */
public final class ConcScaleTask extends AskedEdit<Double>
{
	public ConcScaleTask(BatchContext host)
	{
		this(host, null);
	}

	/** @param factor the factor; null to ask for it */
	ConcScaleTask(BatchContext host, Double factor)
	{
		// Locked and unknown concentrations are skipped by scale.
		super(host, ActionStrings.adjustConcScaleActionName$, factor, SelectionEdits::scale);
	}

	@Override
	protected Double ask(BatchContext host)
	{
		// The dialog starts at 1.0, which leaves concentrations unchanged if accepted.
		return SelectionEdits.askNumber(host, ActionStrings.adjustConcScaleActionName$.replace("...", ""),
			ProfilerMessages.concScaleText$, 1.0);
	}
}
