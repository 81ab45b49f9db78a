package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;

/**
 * Sets the concentrations of the selected compounds to zero, undoably; locked concentrations are kept.
 */
public final class ClearConcentrationsTask extends ProfileEdit
{
	public ClearConcentrationsTask(BatchContext host)
	{
		super(host, ActionStrings.pluralize(ActionStrings.clearConcentrations$, true), (spectrum, profile) ->
			SelectionEdits.selected(host).forEach(key ->
			{
				// Unlocked concentrations become 0.0, including unknown ones; locked ones are not
				// changed.
				if (!profile.getAnnotations(key).isLocked())
					profile.setState(key, Classification.of(0.0));
			}));
	}
}
