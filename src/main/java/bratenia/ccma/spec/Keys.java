package bratenia.ccma.spec;

import bratenia.ccma.core.data.sets.CompoundSet;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Integer keys of the compound library: the indexes of its reference sets (the spectrometer frequency of their
 * compounds, in MHz) and the compound IDs of its compounds.
 */
public final class Keys
{
	private final Cache cache;

	Keys(Cache cache)
	{
		this.cache = cache;
	}

	/** @return the name of the reference set of that index holding that many compounds */
	public static String of(int index, Integer level)
	{
		// For example, of(600, 3) gives "600 MHz reference compounds (3)". A null level prints as
		// "null".
		return index + " MHz reference compounds (" + level + ")";
	}

	/** @return the indexes of the library's reference sets, counting only compounds that can be fitted if asked */
	public static SortedSet<Integer> indexes(boolean activeOnly)
	{
		SortedSet<Integer> result = new TreeSet<>();
		// Static, so it reads the shared registry rather than the cache of a Keys instance.
		for (ChannelRule rule : CompoundRegistry.getInstance().getRules())
		{
			if (!activeOnly || rule.isActive())
				result.add(rule.getIndex());
		}
		return result;
	}

	/** @return the compound IDs of the library's compounds in the set, only those that can be fitted if asked */
	public Set<Integer> keysOf(CompoundSet set, boolean activeOnly)
	{
		Set<Integer> result = new TreeSet<>();
		for (ChannelRule rule : cache.getRules())
		{
			if (set.contains(rule.getKey()) && (!activeOnly || rule.isActive()))
				result.add((int) rule.getCcid());
		}
		return result;
	}
}
