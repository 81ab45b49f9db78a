package bratenia.utils.tasks;

/**
 * Runs a task on a thread of its own.
 */
public final class TaskRunner
{
	private final String name;
	private final Thread.UncaughtExceptionHandler errorHandler;

	/**
	 * @param name name of the thread
	 * @param errorHandler told of an error of the task; null for the thread's default one
	 */
	public TaskRunner(String name, Thread.UncaughtExceptionHandler errorHandler)
	{
		this.name = name;
		this.errorHandler = errorHandler;
	}

	/** Starts the task on a new daemon thread. */
	public void start(BackgroundTask task)
	{
		Thread thread = new Thread(task::run, name);
		// A daemon thread does not keep the JVM alive, so a task still running at exit is cut off.
		thread.setDaemon(true);
		if (errorHandler != null)
		{
			thread.setUncaughtExceptionHandler(errorHandler);
		}
		thread.start();
	}
}
