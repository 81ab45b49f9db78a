package bratenia.ccma.spec;

import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The compounds known by key, each described by its {@link ChannelRule}.
 */
public class Cache
{
	/**
	 * TreeMap keeps the compounds in ClusterKey order, which getRules reports, so ClusterKey must
	 * be comparable.
	 */
	private final Map<ClusterKey, ChannelRule> rules = new TreeMap<>();
	/**
	 * Copy-on-write lets observers be added or removed while put is notifying them, without taking
	 * the cache lock.
	 */
	private final List<CompoundObserver> observers = new CopyOnWriteArrayList<>();

	protected Cache()
	{
	}

	/** Adds a compound, replacing one of the same key. */
	protected void put(ChannelRule rule)
	{
		// Only the map change is locked. Observers are told after the lock is released, so a slow
		// observer never blocks readers.
		synchronized (this)
		{
			rules.put(rule.getKey(), rule);
		}
		// notify is false because the addition is complete. A compound that replaces one with the
		// same key is reported as added, not as removed.
		observers.forEach(o -> o.compoundAdded(rule, rule.getName(), false));
	}

	/** Registers an observer told of compounds added to the library. */
	public void addListener(CompoundObserver observer)
	{
		observers.add(observer);
	}

	public void removeListener(CompoundObserver observer)
	{
		observers.remove(observer);
	}

	public synchronized boolean contains(ClusterKey key)
	{
		return key != null && rules.containsKey(key);
	}

	/** @return the compound of that key, or null */
	public synchronized ChannelRule get(ClusterKey key)
	{
		return key == null ? null : rules.get(key);
	}

	/** @return the key of the newest version of the compound with that UUID, or null */
	public synchronized ClusterKey getClusterKey(UUID uuid)
	{
		ClusterKey result = null;
		for (ClusterKey key : rules.keySet())
		{
			// Keeps the last match in key order and compares no save dates. A null uuid matches
			// nothing.
			if (key.getUuid().equals(uuid))
				result = key;
		}
		return result;
	}

	/** @return the key of the newest version of the compound with that id ({@link ClusterKey#id()}), or null */
	public synchronized ClusterKey lookup(int id)
	{
		ClusterKey result = null;
		for (ClusterKey key : rules.keySet())
		{
			// The comparison is strict, so if two versions have the same save date, the first in
			// key order is kept.
			if (key.id() == id && (result == null || key.getLastSaveDateMs() > result.getLastSaveDateMs()))
				result = key;
		}
		return result;
	}

	/** @return the compounds known, in key order */
	public synchronized List<ChannelRule> getRules()
	{
		// The copy is taken under the lock, so callers can iterate it without holding the lock.
		return List.copyOf(rules.values());
	}

	/** @return the key of the newest version of the compound with that name (case ignored), or null */
	public synchronized ClusterKey getClusterKey(String name)
	{
		ClusterKey result = null;
		for (ChannelRule rule : rules.values())
		{
			// A null name matches nothing. If two versions have the same save date, the first in
			// key order is kept.
			if (rule.getName().equalsIgnoreCase(name)
				&& (result == null || rule.getKey().getLastSaveDateMs() > result.getLastSaveDateMs()))
				result = rule.getKey();
		}
		return result;
	}
}
