package bratenia.ccma.common.ui.action.core;

import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.utils.tasks.Task;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The undo and redo histories of a window: each task that ran gives its undo task, which Undo runs; the undo
 * task's own undo task goes to the redo history. Used on the graphics thread.
 */
public final class UndoHistory
{
	private final Deque<Task> undoHistory = new ArrayDeque<>();
	private final Deque<Task> redoHistory = new ArrayDeque<>();
	/**
	 * Identity sets match a step by reference, not by equals, so equal tasks are never mistaken
	 * for one another.
	 */
	private final Set<Task> undoing = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<Task> redoing = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Takes the last step of a history, to be run and then {@link #record recorded}.
	 *
	 * @param undo the undo history, else the redo history
	 * @return the step, or {@code null} if the history is empty
	 */
	public Task take(boolean undo)
	{
		Deque<Task> history = undo ? undoHistory : redoHistory;
		if (history.isEmpty())
			return null;
		// pop takes the step pushed last.
		Task task = history.pop();
		(undo ? undoing : redoing).add(task);
		return task;
	}

	/**
	 * Keeps the undo task of a task that ran: a step taken from the undo history goes to the redo history, any
	 * other task to the undo history, and a new edit forgets the redo history.
	 *
	 * @return whether the task gave an undo task
	 */
	public boolean record(Task task)
	{
		// Both marks are removed at every record, so a mark serves one record only.
		boolean wasUndo = undoing.remove(task);
		boolean wasRedo = redoing.remove(task);
		// A task that skips undo, or gives no undo task, leaves both histories as they were.
		Task inverse = task.isSkipUndo() ? null : task.createUndoTask();
		if (inverse == null)
			return false;
		// Undoing a step makes its inverse the next redo.
		if (wasUndo)
			redoHistory.push(inverse);
		else
		{
			undoHistory.push(inverse);
			// A redo puts its inverse back on the undo history and keeps the remaining redo steps;
			// only a new edit drops them.
			if (!wasRedo)
				redoHistory.clear();
		}
		return true;
	}

	public void clear()
	{
		undoHistory.clear();
		redoHistory.clear();
	}

	/** Enables Undo and Redo and names them after the steps they run. */
	public void show(AppAction undoAction, AppAction redoAction)
	{
		undoAction.setEnabled(!undoHistory.isEmpty());
		// Falls back to the generic name when the step gives none.
		undoAction.setText(undoHistory.isEmpty() || undoHistory.peek().getUndoMenuName() == null
			? CompoundFileMessages.undoActionName$ : undoHistory.peek().getUndoMenuName());
		redoAction.setEnabled(!redoHistory.isEmpty());
		redoAction.setText(redoHistory.isEmpty() || redoHistory.peek().getRedoMenuName() == null
			? CompoundFileMessages.redoActionName$ : redoHistory.peek().getRedoMenuName());
	}
}
