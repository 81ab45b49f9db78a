package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.analysis.CompoundClusters;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.spec.CompoundRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Locks or unlocks the transforms (cluster shifts) of compounds of a profile (batch edit).
 */
public final class TransformLocks
{
	private TransformLocks()
	{
	}

	/**
	 * Returns the shifts of every cluster of the given compounds with the lock set as asked; the caller stores them.
	 */
	public static Map<AlignmentSpec, ChemicalShift> lock(MetaProfile profile, Collection<ClusterKey> keys, boolean locked)
	{
		// A TreeMap keeps the clusters sorted and merges a key given twice into one entry per
		// cluster.
		Map<AlignmentSpec, ChemicalShift> result = new TreeMap<>();
		for (ClusterKey key : keys)
			{
				for (AlignmentSpec spec : CompoundClusters.specsOf(CompoundRegistry.getInstance().load(key)))
					{
						// The current shift is kept and only its lock changes; the profile itself
						// is not written.
						result.put(spec, ChemicalShift.withLocked(profile.getShift(spec), locked));
					}
			}
		return result;
	}
}
