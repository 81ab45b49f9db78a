package bratenia.ccma.profiler.core.tasks.fit;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.edit.SelectionEdits;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Clears the fit of the selected compounds, undoably: their concentrations go to zero and their cluster
 * transforms are cleared; locked concentrations and locked transforms are kept.
 */
public final class ClearFitTask
{
	private ClearFitTask()
	{
	}

	/** @return the undoable clearing of the selected compounds' fit */
	public static BackgroundTask create(BatchContext host)
	{
		// This edit is run for each selected compound key.
		return SelectionEdits.each(host, ActionStrings.clearFitClearSelectedActionName$, (profile, key) ->
		{
			// A locked concentration keeps its value; any other goes to 0.0.
			if (!profile.getAnnotations(key).isLocked())
				profile.setState(key, Classification.of(0.0));
			// Each cluster's shift lock is checked separately from the compound's concentration
			// lock.
			for (AlignmentSpec spec : profile.readingsFor(key).keySet())
			{
				if (!profile.getShift(spec).isLocked())
					profile.setShift(spec, ChemicalShift.ZERO);
			}
		});
	}
}
