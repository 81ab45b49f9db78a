package bratenia.ccma.profiler.core;

import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.checks.Checks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Links the compounds of the Profiler's profiles to the library: finds each compound's settings
 * (peaks and clusters) in the compound registry, remembers each compound's concentration state as last
 * loaded or fitted, and relays model changes to its listeners.
 */
public final class Lookup
{
	/**
	 * Copy-on-write so that fire, iterating on the graphics thread, is not disturbed by listeners
	 * added or removed meanwhile.
	 */
	private final List<ModelListenerBase> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Read and written only inside this object's synchronized methods.
	 */
	private final Map<ClusterKey, Classification> loaded = new HashMap<>();
	/**
	 * A count, not a flag, so overlapping locks leave the model busy until every taker has
	 * released.
	 */
	private int busy = 0;

	public void addListener(ModelListenerBase listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ModelListenerBase listener)
	{
		listeners.remove(listener);
	}

	/**
	 * @param key a compound, may be {@code null}
	 * @return the compound's library settings, or {@code null} if the library lacks it
	 */
	public AlignmentSettings getSettings(ClusterKey key)
	{
		CompoundRegistry registry = CompoundRegistry.getInstance();
		ChannelRule rule = registry.get(key);
		// Only registry entries that are AlignmentSettings count; any other kind of rule yields
		// null, the same as a missing compound.
		return rule instanceof AlignmentSettings ? (AlignmentSettings) rule : null;
	}

	/**
	 * @param key a compound
	 * @return its concentration state as last loaded or fitted, {@link Classification#DEFAULT} if none
	 */
	public synchronized Classification getClassification(ClusterKey key)
	{
		return loaded.getOrDefault(key, Classification.DEFAULT);
	}

	/** Records a compound's concentration state as loaded or fitted. */
	public synchronized void setClassification(ClusterKey key, Classification state)
	{
		loaded.put(key, state);
	}

	/** Forgets the recorded states (a new document). */
	public synchronized void clear()
	{
		loaded.clear();
	}

	/** @return true while a task holds the model locked */
	public synchronized boolean isBusy()
	{
		return busy > 0;
	}

	/** Counts a lock taken (true) or released (false). */
	public synchronized void setBusy(boolean more)
	{
		busy += more ? 1 : -1;
	}

	/** Sends an event to the listeners on the graphics thread. */
	public void fire(Consumer<ModelListenerBase> event)
	{
		// The event runs later, so it reaches the listeners registered at that time, not those at
		// the call.
		Checks.runLater(() -> listeners.forEach(event));
	}
}
