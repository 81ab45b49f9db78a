package bratenia.ccma.core.cluster.model.key;

import bratenia.ccma.model.profile.data.key.ClusterKey;

/**
 * One cluster of a compound: the compound's key and the cluster's index.
 */
public final class AlignmentSpec implements Comparable<AlignmentSpec>
{
	private final ClusterKey clusterKey;
	private final int index;

	public AlignmentSpec(ClusterKey clusterKey, int index)
	{
		this.clusterKey = clusterKey;
		this.index = index;
	}

	public ClusterKey getClusterKey()
	{
		return clusterKey;
	}

	/** @return the compound's key ({@link #getClusterKey()}) */
	public ClusterKey getCompoundId()
	{
		return clusterKey;
	}

	public int getIndex()
	{
		return index;
	}

	/** @return the compound's key ({@link #getClusterKey()}) */
	public ClusterKey key()
	{
		return clusterKey;
	}

	/** @return the cluster's index ({@link #getIndex()}) */
	public int index()
	{
		return index;
	}

	@Override
	public int compareTo(AlignmentSpec other)
	{
		// Specs are ordered by compound key, then index. equals is defined through this order, so
		// sorted and hashed collections agree.
		int c = clusterKey.compareTo(other.clusterKey);
		return c != 0 ? c : Integer.compare(index, other.index);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof AlignmentSpec && compareTo((AlignmentSpec) o) == 0;
	}

	@Override
	public int hashCode()
	{
		// The hash uses the same two fields that equals compares.
		return clusterKey.hashCode() * 31 + index;
	}

	@Override
	public String toString()
	{
		return clusterKey + "#" + index;
	}
}
