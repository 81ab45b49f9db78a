package bratenia.utils.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A thread-safe set of listeners that events are fired to, in the order they were added.
 *
 * @param <T> the listener type
 */
public class ListenerSet<T>
{
	/**
	 * Copy-on-write: fire walks a snapshot, so listeners added or removed meanwhile count from the
	 * next event.
	 */
	private final List<T> listeners = new CopyOnWriteArrayList<>();

	/** Adds a listener once. */
	public void add(T listener)
	{
		setRegistered(true, listener);
	}

	/** Adds ({@code true}) or removes ({@code false}) a listener. */
	public void setRegistered(boolean registered, T listener)
	{
		// Null is ignored, and a listener equal to one already held is kept once.
		if (!registered)
			listeners.remove(listener);
		else if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	/** Calls the event on every listener. */
	public void fire(Consumer<T> event)
	{
		// An exception from one listener stops the listeners after it.
		listeners.forEach(event);
	}
}
