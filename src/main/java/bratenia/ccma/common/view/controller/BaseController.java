package bratenia.ccma.common.view.controller;

import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.common.ui.action.core.AppActionBuilder;
import bratenia.ccma.common.ui.action.core.UndoHistory;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.SnapToLine;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.input.KeyCombination;

/**
 * The base of a window's action controller: the definitions of the lines the spectrum graph can show (the
 * sum line and the subtraction line, each shown while its definition is selected), the actions that snap the
 * selected compounds to those lines, and the undo history with its undo and redo actions. It runs the
 * window's tasks: graphics tasks on the graphics thread, the others one after another on a task thread;
 * an undoable task's undo task goes on the undo history ({@link UndoHistory}).
 */
public abstract class BaseController
{
	/** Whether the spectrum graph shows the sum line of the profiled compounds. */
	public final CheckMenuItem sumLineDefinition =
		line(ProfilerMessages.sumLineText$, "shortcut+L", true);

	/** Whether the spectrum graph shows the spectrum less the sum line. */
	public final CheckMenuItem subtractionLineDefinition =
		line(ProfilerMessages.subtractionLineText$, "shortcut+U", false);

	private final BatchContext host;
	private final UndoHistory history = new UndoHistory();
	/**
	 * One thread, so non-graphics tasks run one at a time in the order given. It is a daemon so it
	 * does not hold the program open at exit.
	 */
	private final ExecutorService runner = Executors.newSingleThreadExecutor(work ->
	{
		Thread thread = new Thread(work, "profiler tasks");
		thread.setDaemon(true);
		return thread;
	});

	/** Snaps the selected compounds to the sum line. */
	public final AppAction sumLineSnapAction;

	/** Snaps the selected compounds to the subtraction line. */
	public final AppAction subtractionLineSnapAction;

	/** Undoes the last edit. */
	public final AppAction undoAction =
		AppActionBuilder.create()
			.name(ProfilerMessages.undoActionName$)
			.icon("/graphics/icons/common/24x24/undo.png")
			.hotKey("shortcut+Z")
			.onAction(event -> step(true))
			.build();

	/** Does the last undone edit again. */
	public final AppAction redoAction =
		AppActionBuilder.create()
			.name(ProfilerMessages.redoActionName$)
			.icon("/graphics/icons/common/24x24/redo.png")
			.hotKey("shortcut+Y")
			.onAction(event -> step(false))
			.build();

	/**
	 * @param host the window the actions belong to
	 */
	protected BaseController(BatchContext host)
	{
		this.host = host;
		// Built here, after the line definitions whose texts name these actions.
		sumLineSnapAction = snapAction(sumLineDefinition, false);
		subtractionLineSnapAction = snapAction(subtractionLineDefinition, true);
	}

	private static CheckMenuItem line(String text, String key, boolean shown)
	{
		CheckMenuItem item = new CheckMenuItem(text);
		// "shortcut" is Ctrl or Cmd depending on the platform.
		item.setAccelerator(KeyCombination.valueOf(key));
		item.setSelected(shown);
		return item;
	}

	private AppAction snapAction(CheckMenuItem line, boolean subtraction)
	{
		return AppActionBuilder.create()
			.name(ProfilerMessages.printf(ProfilerMessages.snapToLineText$, line.getText()))
			.icon("/graphics/icons/profiler/24x24/snapCompound.png")
			.onAction(event -> execute(new BackgroundTask(host, SnapToLine.create(host, subtraction))))
			.build();
	}

	/**
	 * Runs a task: a graphics task on the graphics thread, any other on the task thread after the tasks
	 * before it. When an undoable task has changed something, its undo task goes on the undo history and the
	 * redo history is cleared; other tasks (saving, exporting) keep both.
	 *
	 * @param task the task
	 */
	public void execute(BackgroundTask task)
	{
		// The task is recorded on the FX thread only after it finished without throwing.
		run(task, () -> record(task));
	}

	/** Runs the last step of the undo history, else of the redo history. */
	private void step(boolean undo)
	{
		// When there is nothing to take, the histories stay as they are and the actions are still
		// updated.
		Task task = history.take(undo);
		if (task != null)
		{
			run(task, () -> record(task));
		}
		updateActions();
	}

	private void record(Task task)
	{
		// A cancelled task leaves the histories unchanged.
		if (!task.isCancelled())
		{
			history.record(task);
		}
		updateActions();
	}

	private void run(Task task, Runnable done)
	{
		Runnable work = () ->
		{
			// done runs only after task.run returns. A task that throws is logged and its message
			// shown ("null" when it has none); it is not recorded and the actions are not updated.
			try
			{
				task.run();
				Checks.runLater(done);
			}
			catch (RuntimeException e)
			{
				Log.error("task failed: " + task.getClass().getName(), e);
				Checks.runLater(() -> host.getStatusDisplay().setText(ProfilerMessages.printf(
					ProfilerMessages.taskFailedText$, String.valueOf(e.getMessage()))));
			}
		};
		// A graphics task is queued on the FX thread even when called from it, and does not wait
		// for the task thread's queue.
		if (task.isGraphicsTask())
		{
			Checks.runLater(work);
		}
		else
		{
			runner.execute(work);
		}
	}

	/** Forgets the undo history: another document was opened or the document was closed. */
	public void clearHistory()
	{
		history.clear();
		updateActions();
	}

	/** Updates the actions to the state of the window; call on the graphics thread. */
	protected void updateActions()
	{
		history.show(undoAction, redoAction);
	}

	/** Stops the task thread; the controller is no longer used. */
	public void dispose()
	{
		// Interrupts the running task and drops the queued ones; none of them will be recorded.
		runner.shutdownNow();
	}
}
