package bratenia.utils.checks;

import bratenia.utils.logging.Log;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/**
 * Thread checks and helpers that run code on the JavaFX application (graphics) thread.
 */
public final class Checks
{
	private Checks()
	{
	}

	/** @return true on the JavaFX application thread */
	public static boolean isGraphicsThread()
	{
		return Platform.isFxApplicationThread();
	}

	/**
	 * Logs a warning when the calling thread is not the one expected.
	 *
	 * @param graphics true if the caller must be on the graphics thread, false if it must not
	 */
	public static void checkThread(boolean graphics)
	{
		if (isGraphicsThread() != graphics)
			Log.warn("expected to be " + (graphics ? "on" : "off") + " the graphics thread in " + Thread.currentThread().getName());
	}

	/**
	 * Runs the code on the graphics thread and waits for it; runs it at once on the graphics
	 * thread itself or when there is no JavaFX toolkit.
	 */
	public static void run(Runnable r)
	{
		if (isGraphicsThread())
		{
			r.run();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		// Holds an exception thrown on the graphics thread so it can be rethrown to the waiting
		// caller.
		RuntimeException[] error = new RuntimeException[1];
		try
		{
			Platform.runLater(() -> {
				try
				{
					r.run();
				}
				catch (RuntimeException e)
				{
					error[0] = e;
				}
				finally
				{
					done.countDown();
				}
			});
		}
		catch (IllegalStateException noToolkit)
		{
			// Platform.runLater throws IllegalStateException when the JavaFX toolkit is not
			// running, and the code then runs on the calling thread.
			r.run();
			return;
		}
		try
		{
			done.await();
		}
		catch (InterruptedException e)
		{
			// On interrupt the wait ends early with the flag restored; the code may still be
			// pending, and its exception is not rethrown.
			Thread.currentThread().interrupt();
		}
		if (error[0] != null)
			throw error[0];
	}

	/** Runs the code later on the graphics thread. */
	public static void runLater(Runnable r)
	{
		Platform.runLater(r);
	}

	/** Runs the code on the graphics thread, logging any exception instead of throwing it. */
	public static void runGuarded(Runnable r)
	{
		// Exceptions are caught inside, so run has no RuntimeException to rethrow.
		run(() -> {
			try
			{
				r.run();
			}
			catch (RuntimeException e)
			{
				Log.error("Unexpected exception:", e);
			}
		});
	}
}
