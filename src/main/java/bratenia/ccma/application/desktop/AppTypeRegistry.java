package bratenia.ccma.application.desktop;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.ModuleManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows which of the suite's programs have a window open, and tells its listeners when one opens or closes.
 */
public final class AppTypeRegistry
{
	private static final AppTypeRegistry INSTANCE = new AppTypeRegistry();

	/**
	 * Copy-on-write: fire iterates a snapshot, so a listener may add or remove listeners while
	 * being notified.
	 */
	private final List<AppTypeListener> listeners = new CopyOnWriteArrayList<>();

	public static AppTypeRegistry getInstance()
	{
		return INSTANCE;
	}

	public void addListener(AppTypeListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(AppTypeListener listener)
	{
		listeners.remove(listener);
	}

	/** @return true if the program has a window open */
	public boolean isRunning(AppType type)
	{
		// Asks ModuleManager each time instead of keeping its own state.
		return !ModuleManager.getInstance().getModules(type).isEmpty();
	}

	/**
	 * Tells the listeners that a window of the program opened or closed.
	 *
	 * @param type the program
	 * @param opened true if it opened
	 */
	public void fire(AppType type, boolean opened)
	{
		// Listeners are called in the order they were added, on the caller's thread.
		for (AppTypeListener listener : listeners)
		{
			if (opened)
			{
				listener.appTypeOpened(type);
			}
			else
			{
				listener.appTypeClosed(type);
			}
		}
	}
}
