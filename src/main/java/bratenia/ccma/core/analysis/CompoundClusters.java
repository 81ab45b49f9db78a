package bratenia.ccma.core.analysis;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.alignment.AlignmentSettings;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The peak clusters of a compound, as the batch jobs address them.
 */
public final class CompoundClusters
{
	private CompoundClusters()
	{
	}

	/**
	 * Returns the specs of every cluster of the compound.
	 */
	public static SortedSet<AlignmentSpec> specsOf(AlignmentSettings compound)
	{
		// The TreeSet orders specs by compound key, then index. Specs that compare equal are kept
		// only once.
		SortedSet<AlignmentSpec> specs = new TreeSet<>();
		compound.forEachIndex(i -> specs.add(compound.getSpec(i)));
		return specs;
	}
}
