package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;
import bratenia.ccma.profiler.model.Metadata;

import java.util.Set;
import java.util.TreeSet;

/**
 * Edits the cluster transforms (shifts) of the selected clusters, or else of all clusters of the selected
 * compounds, undoably: clears them or locks and unlocks them.
 */
public final class TransformEditTask extends ProfileEdit
{
	/** What the edit does to the transforms. */
	public enum Mode
	{
		/** Clears the transforms; locked ones only if the flag is set. */
		CLEAR_ALL_TRANSFORMS,
		/** Locks the transforms if the flag is set, unlocks them otherwise. */
		CHANGE_LOCK_STATUS
	}

	/**
	 * @param mode what to do
	 * @param flag for {@link Mode#CLEAR_ALL_TRANSFORMS}, whether locked transforms are cleared too; for
	 *        {@link Mode#CHANGE_LOCK_STATUS}, whether to lock
	 */
	public TransformEditTask(BatchContext host, Mode mode, boolean flag)
	{
		// The undo name depends on the mode and, for lock changes, on the flag.
		super(host, ActionStrings.pluralize(mode == Mode.CLEAR_ALL_TRANSFORMS ? ActionStrings.clearTransforms$
			: flag ? ActionStrings.adjustTransfLocksAddLockActionName$ : ActionStrings.clearTransfLocks$, true),
			(spectrum, profile) -> clusters(host.getMetadata(), profile).forEach(spec ->
			{
				ChemicalShift shift = profile.getShift(spec);
				// Changing the lock keeps the transform's value.
				if (mode == Mode.CHANGE_LOCK_STATUS)
					profile.setShift(spec, ChemicalShift.withLocked(shift, flag));
				else if (flag || !shift.isLocked())
					profile.setShift(spec, ChemicalShift.ZERO);
			}));
	}

	/** @return the selected clusters, or else all clusters of the selected compounds */
	private static Set<AlignmentSpec> clusters(Metadata metadata, MetaProfile profile)
	{
		// The copy is sorted and leaves the selection itself unchanged.
		Set<AlignmentSpec> result = new TreeSet<>(metadata.getSelectedClusterSpecs());
		// When no cluster is selected, the edit falls back to every cluster of the selected
		// compounds.
		if (result.isEmpty())
		{
			for (ClusterKey key : metadata.getSelectedKeys())
			{
				AlignmentSettings settings = metadata.getLookup().getSettings(key);
				if (settings != null)
					settings.forEachIndex(i -> result.add(settings.getSpec(i)));
				// Transformed clusters are added even when the compound has no settings.
				result.addAll(profile.readingsFor(key).keySet());
			}
		}
		// Both sets being empty cancels the edit before anything changes.
		if (result.isEmpty())
			throw new IllegalStateException(ProfilerMessages.nothingSelectedText$);
		return result;
	}
}
