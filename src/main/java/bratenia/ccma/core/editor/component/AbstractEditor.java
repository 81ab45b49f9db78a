package bratenia.ccma.core.editor.component;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.files.types.DocumentFile;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.editor.base.EditorContext;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.base.EditorWindow;
import bratenia.ccma.core.editor.commands.CommandActions;
import bratenia.ccma.core.editor.document.Document;
import bratenia.ccma.core.editor.document.DocumentModel;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.ccma.core.editor.history.HistoryActions;
import bratenia.ccma.core.editor.menu.MenuActions;
import bratenia.ccma.core.editor.sidebar.SidebarActions;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.core.editor.status.StatusBar;
import bratenia.ccma.core.ui.data.RefCardLibrary;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of an editor program: its model, window, actions and sidebars (given by the subclass), and the task
 * thread running its tasks one after the other. A task's error reaches the thread's uncaught-error handler.
 * Closing the window asks the editor to exit.
 */
public abstract class AbstractEditor implements EditorModel, ContextHolder
{
	private final EditorContext context = new EditorContext();
	private final ExecutorService tasks;
	private RefCardLibrary refCards;

	protected AbstractEditor(AppType type)
	{
		// A single thread runs the tasks strictly in queue order. It is a daemon, so queued tasks
		// do not keep the program alive.
		tasks = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, type.getName() + " tasks");
			t.setDaemon(true);
			return t;
		});
		// once the subclass has built the window
		Checks.runLater(() -> getEditorWindow().setOnCloseRequest(e -> {
			// The close request is consumed, so the window closes only as requestExit decides.
			e.consume();
			requestExit();
		}));
	}

	/** Stops the task thread once its queued tasks are done. */
	public void dispose()
	{
		// After this call, execute rejects new tasks with RejectedExecutionException.
		tasks.shutdown();
	}

	/**
	 * Queues a task: it runs on the task thread, or on the graphics thread if it says so; the editor's
	 * command actions are told when it ran (not cancelled).
	 */
	public void execute(Task task)
	{
		tasks.execute(() -> {
			// A graphics task is handed to Checks.run. Either way the command actions are told
			// only after the run call returns.
			if (task.isGraphicsTask())
				Checks.run(task);
			else
				task.run();
			// Cancelled tasks are never recorded, so a refused Open, Save or command leaves
			// nothing to undo.
			if (!task.isCancelled())
				getCommandActions().commandExecuted(task);
		});
	}

	/** Shows the window and opens the file, or starts an empty document when it is null. */
	public abstract void openInitialFile(DocumentFile file);

	/** Exits the editor as its Exit command does. */
	public abstract void requestExit();

	public void setRefCards(RefCardLibrary refCards)
	{
		this.refCards = refCards;
	}

	/** @return the user's reference cards */
	public RefCardLibrary getRefCards()
	{
		return refCards;
	}

	protected EditorContext getContext()
	{
		return context;
	}

	@Override
	public EditorContext getLocation()
	{
		// The context holds the folder the file choosers start in.
		return getContext();
	}

	@Override
	public WindowHolder getWindowHolder()
	{
		return getEditorWindow();
	}

	@Override
	public abstract StatusBar getStatusBar();

	protected abstract AbstractFilesPane getFilesPane();

	public abstract EditorActions getActions();

	@Override
	public abstract EditorWindow getEditorWindow();

	public abstract EditorModelBase getModel();

	public abstract SidebarActions getSidebarActions();

	public abstract SidebarEvents getSidebarEvents();

	@Override
	public abstract HistoryActions getHistoryActions();

	public abstract MenuActions getMenuActions();

	public abstract CommandActions getCommandActions();

	@Override
	public abstract DocumentModel getDocumentModel();

	public abstract Document getDocument();
}
