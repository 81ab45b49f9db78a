package bratenia.ccma.core.model.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The listeners of a model: each is told of the keys it was added for, or of every key if it gave none, in the
 * order the listeners were added. Safe to use from any thread.
 */
public final class ModelListeners
{
	private final Map<ModelListener, Set<Object>> listeners = new LinkedHashMap<>();

	public synchronized void add(ModelListener listener, Object... keys)
	{
		// Adding a listener again replaces its keys but keeps its place in the order; no keys
		// means every key.
		listeners.put(listener, new HashSet<>(Arrays.asList(keys)));
	}

	public synchronized void remove(ModelListener listener)
	{
		listeners.remove(listener);
	}

	public synchronized void clear()
	{
		listeners.clear();
	}

	/** Tells the listeners of the key that it changed, on the calling thread. */
	public void fire(Object key)
	{
		// Listeners are collected under the lock and told outside it, so one may add or remove
		// listeners during fire without deadlock; one removed meanwhile is still told this time.
		List<ModelListener> told = new ArrayList<>();
		synchronized (this)
		{
			listeners.forEach((listener, keys) ->
			{
				if (keys.isEmpty() || keys.contains(key))
					told.add(listener);
			});
		}
		told.forEach(listener -> listener.stateChanged(key));
	}
}
