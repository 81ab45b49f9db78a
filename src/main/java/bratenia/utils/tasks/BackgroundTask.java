package bratenia.utils.tasks;

import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.utils.logging.Log;

/**
 * A task an editor queues on its task thread, or on the graphics thread for one that edits the document
 * there. An undoable task's undo task is made with the opposite {@code persistent} flag, so a task and its
 * undo alternate between the undo and redo histories.
 */
public class BackgroundTask extends Task
{
	private final boolean graphics;
	private boolean persistent;
	private Runnable work;

	/**
	 * A task of a window that runs the given work off the graphics thread.
	 *
	 * @param host the window
	 * @param work the work to run
	 */
	public BackgroundTask(ContextHolder host, Runnable work)
	{
		// Runs off the graphics thread and cannot be undone.
		this(false, false);
		this.work = work;
	}

	/**
	 * @param graphics whether the task runs on the graphics thread
	 * @param undoable whether running the task can be undone
	 */
	public BackgroundTask(boolean graphics, boolean undoable)
	{
		this(graphics, undoable, false);
	}

	/**
	 * @param graphics whether the task runs on the graphics thread
	 * @param undoable whether running the task can be undone
	 * @param persistent true for the task made to undo another one
	 */
	public BackgroundTask(boolean graphics, boolean undoable, boolean persistent)
	{
		this.graphics = graphics;
		this.persistent = persistent;
		// Task starts with skipUndo true, so only undoable tasks clear it.
		setSkipUndo(!undoable);
	}

	@Override
	public void run()
	{
		Log.trace("running " + getClass().getName());
		// With null work, run only logs.
		if (work != null)
		{
			work.run();
		}
	}

	/** A task's work that is itself a task decides whether, and how, it is undone. */
	@Override
	public boolean isSkipUndo()
	{
		// When the work is a task, its own flag decides and the constructor's undoable is not
		// used; cancelled work is never undone.
		return work instanceof Task ? ((Task) work).isSkipUndo() || ((Task) work).isCancelled() : super.isSkipUndo();
	}

	@Override
	public Task createUndoTask()
	{
		// Delegated like isSkipUndo, so the work's own undo task is used.
		return work instanceof Task ? ((Task) work).createUndoTask() : super.createUndoTask();
	}

	@Override
	public boolean isGraphicsTask()
	{
		return graphics;
	}

	/** @return true for the task made to undo another one */
	public boolean isPersistent()
	{
		return persistent;
	}

	/** @param persistent true for the task made to undo another one */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
}
