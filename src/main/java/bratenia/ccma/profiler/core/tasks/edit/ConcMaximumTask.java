package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;

/**
 * Sets the highest concentration (mmol/L) fits may give the selected compounds (the profile's concentration
 * upper bound), undoably.
 */
public final class ConcMaximumTask extends AskedEdit<Double>
{
	/** @param maximum the bound; null to ask for it */
	ConcMaximumTask(BatchContext host, Double maximum)
	{
		// The bound is stored as the compound's score in the profile.
		super(host, ActionStrings.adjustConcMaximumActionName$, maximum,
			(profile, key, value) -> profile.setScore(key, value));
	}

	/** @return the undoable edit asking for the bound */
	public static ConcMaximumTask create(BatchContext host)
	{
		return new ConcMaximumTask(host, null);
	}

	@Override
	protected Double ask(BatchContext host)
	{
		MetaProfile profile = host.getMetadata().getMetaProfile();
		Double current = profile == null ? null : profile.getScore(host.getMetadata().getActiveKey());
		return SelectionEdits.askNumber(host, ActionStrings.adjustConcMaximumActionName$.replace("...", ""),
			ProfilerMessages.concMaximumText$, current == null || current <= 0 || current == Double.MAX_VALUE ? 10.0 : current);
	}
}
