package bratenia.utils.tasks;

/**
 * A unit of work an editor runs on its task thread. A task that changed a document can give the task that
 * changes it back ({@link #createUndoTask()}), shown in the Edit menu under its undo and redo names.
 */
public abstract class Task implements Runnable
{
	private String undoMenuName;
	private String redoMenuName;
	/**
	 * True by default: a task is not undoable until a subclass calls setSkipUndo(false).
	 */
	private boolean skipUndo = true;
	/**
	 * Volatile, so a cancel set on one thread is seen by the thread running the task.
	 */
	private volatile boolean cancelled;

	/** @return the task undoing what this one did when it ran, or null; asked only unless {@link #isSkipUndo()} */
	public Task createUndoTask()
	{
		// Null by default; undoable subclasses override this.
		return null;
	}

	/** @return true when running this task left nothing to undo */
	public boolean isSkipUndo()
	{
		return skipUndo;
	}

	protected void setSkipUndo(boolean skipUndo)
	{
		this.skipUndo = skipUndo;
	}

	/** @return true if {@link #run()} must be called on the graphics thread */
	public boolean isGraphicsTask()
	{
		return false;
	}

	public String getUndoMenuName()
	{
		return undoMenuName;
	}

	protected void setUndoMenuName(String undoMenuName)
	{
		this.undoMenuName = undoMenuName;
	}

	public String getRedoMenuName()
	{
		return redoMenuName;
	}

	protected void setRedoMenuName(String redoMenuName)
	{
		this.redoMenuName = redoMenuName;
	}

	/** @return true when the user cancelled the task or it could not finish */
	public boolean isCancelled()
	{
		return cancelled;
	}

	protected void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}
}
