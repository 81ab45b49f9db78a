package bratenia.ccma.application;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per run.
 */
public final class JavaFX
{
	/**
	 * Volatile so that isInitialized, which reads without the lock, sees the value written inside
	 * initialize.
	 */
	private static volatile boolean initialized;

	private JavaFX()
	{
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Starts the toolkit unless it runs already (for example when tests started it). A toolkit
	 * started here stays up when its last window closes, so that a dialog shown before any program
	 * window does not end the run.
	 */
	public static synchronized void initialize()
	{
		if (initialized)
			return;
		try
		{
			Platform.startup(() -> {});
			// Reached only when this call started the toolkit; a toolkit started elsewhere keeps
			// its own exit setting.
			Platform.setImplicitExit(false);
		}
		catch (IllegalStateException alreadyRunning)
		{
			// the toolkit was started elsewhere
		}
		// Set even when the toolkit was started elsewhere, so later calls return early.
		initialized = true;
	}
}
