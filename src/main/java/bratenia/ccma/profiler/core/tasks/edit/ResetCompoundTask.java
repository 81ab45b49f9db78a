package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Resets the selected compounds of the main profile to their default state, undoably: their annotations,
 * cluster transforms, transform windows and concentration bounds are cleared; their concentrations stay.
 */
public final class ResetCompoundTask
{
	private ResetCompoundTask()
	{
	}

	/** @return the undoable reset of the selected compounds */
	public static BackgroundTask create(BatchContext host)
	{
		return SelectionEdits.each(host, ActionStrings.resetCompoundActionName$, (profile, key) ->
		{
			// Null clears every annotation, including colour, locks and pins.
			profile.setAnnotations(key, null);
			// Only clusters that have a transform are reset.
			for (AlignmentSpec spec : profile.readingsFor(key).keySet())
				profile.setShift(spec, ChemicalShift.ZERO);
			for (AlignmentSpec spec : profile.valuesFor(key).keySet())
				profile.setValue(spec, Profile.EMPTY);
			// A null score removes the concentration bound; the concentration itself is not
			// touched.
			profile.setScore(key, null);
		});
	}
}
