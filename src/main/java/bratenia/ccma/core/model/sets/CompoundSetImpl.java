/*
 * A compound set fixed at construction: contains and getMembers both answer from one private copy
 * of the keys given, so later edits to the caller's set never show here.
 */
package bratenia.ccma.core.model.sets;

import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A compound set that lists its compounds.
 */
public final class CompoundSetImpl extends CompoundSet
{
	private final Set<ClusterKey> members;

	public CompoundSetImpl(UUID uuid, String name, Set<ClusterKey> members)
	{
		super(uuid, name, false);
		// The copy detaches the caller's set, and the unmodifiable wrapper makes any attempt to
		// change the returned members throw.
		this.members = Collections.unmodifiableSet(new HashSet<>(members));
	}

	@Override
	public boolean contains(ClusterKey key)
	{
		return members.contains(key);
	}

	@Override
	public Set<ClusterKey> getMembers()
	{
		return members;
	}
}
