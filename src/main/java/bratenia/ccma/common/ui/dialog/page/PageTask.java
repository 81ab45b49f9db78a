package bratenia.ccma.common.ui.dialog.page;

import bratenia.ccma.common.ui.dialog.task.session.SessionAction;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Work a wizard page runs through its host's task runner: {@link #load()} off the FX thread, then {@link #apply()}
 * on it. While it runs it may block the wizard and may show a progress dialog the user can cancel.
 */
public abstract class PageTask<M extends WizardModel>
{
	/** the most items a task loads from one source */
	private static final int MAX_ITEMS = 1_000_000;

	private final ConfigurablePage<M> step;
	private final boolean blocking;
	private final boolean showDialog;
	private final Session session;
	/**
	 * Volatile because the worker thread and the FX thread (via the Cancel button) each write one
	 * and read the other.
	 */
	private volatile boolean cancelled;
	private volatile boolean failed;
	private Thread worker;

	/**
	 * @param step the page the task works for
	 * @param action what the user may do while it runs
	 * @param blocking whether the wizard's buttons are blocked while it runs
	 * @param showDialog whether a progress dialog titled {@link #getTitle()} is shown while it runs
	 */
	protected PageTask(ConfigurablePage<M> step, SessionAction action, boolean blocking, boolean showDialog)
	{
		this.step = step;
		this.blocking = blocking;
		this.showDialog = showDialog;
		this.session = new Session(action);
	}

	/**
	 * Does the work; runs off the FX thread.
	 */
	protected abstract void load();

	/**
	 * Uses the result; runs on the FX thread after {@link #load()} unless the task failed, before the task counts as
	 * done.
	 */
	protected abstract void apply();

	/**
	 * Returns the progress dialog's title.
	 */
	protected String getTitle()
	{
		return step.getSummary();
	}

	public ConfigurablePage<M> getStep()
	{
		return step;
	}

	public Session getSession()
	{
		return session;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public boolean hasFailed()
	{
		return failed;
	}

	protected void setFailed(boolean failed)
	{
		this.failed = failed;
	}

	public boolean isBlocking()
	{
		return blocking;
	}

	/**
	 * Starts the task; called on the FX thread by the task runner, which is told when the task is done.
	 */
	public void start(Runnable done)
	{
		if (showDialog)
			{
				session.open();
			}
		// Only a RuntimeException from load marks the task failed. It is logged, and the FX side
		// still runs.
		worker = new Thread(() ->
			{
				try
					{
						load();
					}
				catch (RuntimeException e)
					{
						Log.error("Task failed: " + getTitle(), e);
						failed = true;
					}
				// On the FX thread, the dialog closes first. apply runs only if load did not fail,
				// and it still runs after a cancel unless load set failed. done runs in every
				// case, so the runner always hears the end.
				Checks.runLater(() ->
					{
						session.close();
						if (!failed)
							{
								apply();
							}
						done.run();
					});
			}, "PageTask");
		// A daemon thread does not keep the program alive at exit.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * The running task as the user sees it: what the user may do, the task's limits, and its progress dialog.
	 */
	public final class Session
	{
		private final SessionAction options;
		private Stage dialog;

		private Session(SessionAction options)
		{
			this.options = options;
		}

		/**
		 * Returns what the user may do while the task runs.
		 */
		public SessionAction getOptions()
		{
			return options;
		}

		/**
		 * Returns the most items the task may load from one source.
		 */
		public int getLimits()
		{
			return MAX_ITEMS;
		}

		private void open()
		{
			dialog = new Stage();
			// Window-modal to the host's window, so the wizard cannot be used while the dialog is
			// shown.
			dialog.initOwner(step.getHost().getWindow());
			dialog.initModality(Modality.WINDOW_MODAL);
			dialog.setTitle(getTitle());
			ProgressBar bar = new ProgressBar();
			bar.setPrefWidth(300);
			VBox box = new VBox(8, new Label(getTitle()), bar);
			if (options == SessionAction.CANCEL)
				{
					Button stop = new Button("Cancel");
					// Cancel only sets the flag and interrupts the worker. load must check
					// isCancelled or the interrupt to stop early.
					stop.setOnAction(e ->
						{
							cancelled = true;
							worker.interrupt();
							close();
						});
					box.getChildren().add(stop);
				}
			box.setPadding(new Insets(12));
			dialog.setScene(new Scene(box));
			dialog.show();
		}

		/**
		 * Closes the progress dialog.
		 */
		public void close()
		{
			// close may be called more than once: clearing dialog makes later calls do nothing.
			Checks.run(() ->
				{
					if (dialog != null)
						{
							dialog.close();
							dialog = null;
						}
				});
		}
	}
}
