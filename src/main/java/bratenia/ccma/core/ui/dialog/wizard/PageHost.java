package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.common.ui.dialog.page.PageTask;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.utils.checks.Checks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * A wizard window: shows its pages one at a time with Back, Next, Finish and Cancel, over one model the pages edit.
 * A page names the page after it by key, or the next page in order follows.
 */
public class PageHost<M extends WizardModel>
{
	private final M model;
	private final List<ConfigurablePage<M>> pages = new ArrayList<>();
	/**
	 * The pages left by Next, latest on top; Back retraces the path taken, not the order of the
	 * pages.
	 */
	private final Deque<ConfigurablePage<M>> history = new ArrayDeque<>();
	private final TaskRunner taskRunner = new TaskRunner();
	private WindowHolder stage;
	private final Label heading = new Label();
	private final Label message = new Label();
	private final StackPane content = new StackPane();
	private final Button back = new Button("< Back");
	private final Button next = new Button("Next >");
	private final Button finish = new Button("Finish");
	private final Button cancel = new Button("Cancel");
	private ConfigurablePage<M> current;
	/**
	 * While any blocking task runs, Back, Next and Finish are disabled; Cancel stays enabled.
	 */
	private int busyTasks;
	/**
	 * Set only by a successful Finish; closing by Cancel or the close box leaves it false.
	 */
	private boolean finished;

	/**
	 * @param resizable whether the user may resize the window
	 * @param owner the window the wizard is modal to
	 */
	public PageHost(M model, String title, boolean resizable, Window owner)
	{
		this.model = model;
		Checks.run(() ->
			{
				stage = new WindowHolder();
				stage.setTitle(title);
				stage.setResizable(resizable);
				// With an owner only that window is blocked; without one the whole application is.
				if (owner != null)
					{
						stage.initOwner(owner);
						stage.initModality(Modality.WINDOW_MODAL);
					}
				else
					{
						stage.initModality(Modality.APPLICATION_MODAL);
					}
				back.setId("back");
				next.setId("next");
				finish.setId("finish");
				cancel.setId("cancel");
				// Enter goes to the next page and Escape cancels.
				next.setDefaultButton(true);
				cancel.setCancelButton(true);
				back.setOnAction(e -> back());
				next.setOnAction(e -> next());
				finish.setOnAction(e -> finish());
				cancel.setOnAction(e -> close());
				heading.setStyle("-fx-font-weight: bold");
				message.setWrapText(true);
				HBox buttons = new HBox(6, back, next, finish, cancel);
				buttons.setAlignment(Pos.CENTER_RIGHT);
				VBox bottom = new VBox(6, message, buttons);
				BorderPane root = new BorderPane(content, heading, null, bottom, null);
				root.setPadding(new Insets(12));
				stage.setScene(new Scene(root));
				// Every page is detached on any close, finished or not.
				stage.setOnHidden(e -> pages.forEach(ConfigurablePage::detach));
			});
	}

	public M getModel()
	{
		return model;
	}

	/**
	 * Adds a page; the first page added is shown first.
	 */
	public void addPage(ConfigurablePage<M> page)
	{
		pages.add(page);
		// Only the first page added is shown here; later pages are reached by Next.
		if (current == null)
			{
				show(page);
			}
	}

	/**
	 * Shows the wizard and waits until it closes.
	 *
	 * @return the model if the user finished the wizard, null if it was cancelled
	 */
	public M getPageModel()
	{
		Checks.run(() -> stage.showAndWait());
		// Null when the window was closed any way other than Finish.
		return finished ? model : null;
	}

	/**
	 * Returns whether the wizard was closed without finishing (or is still open).
	 */
	public boolean isCancelled()
	{
		return !finished;
	}

	public WindowHolder getWindow()
	{
		return stage;
	}

	/**
	 * Returns the wizard's window, the owner of the pages' dialogs ({@link #getWindow()}).
	 */
	public WindowHolder getOwner()
	{
		return stage;
	}

	public void close()
	{
		Checks.run(() -> stage.close());
	}

	/**
	 * Returns the runner of the pages' tasks.
	 */
	public TaskRunner getTaskRunner()
	{
		return taskRunner;
	}

	void pageChanged(ConfigurablePage<M> page)
	{
		// Changes on a hidden page are not drawn; show() reads the page afresh when it appears.
		if (page == current)
			{
				updateControls();
			}
	}

	private ConfigurablePage<M> nextPage()
	{
		String key = current.getNextPageKey();
		if (key == null)
			{
				// Past the last page this gives null, which makes the current page the last.
				int index = pages.indexOf(current) + 1;
				return index < pages.size() ? pages.get(index) : null;
			}
		// A key with no page gives null, so the current page counts as last.
		return pages.stream().filter(p -> key.equals(p.getKey())).findFirst().orElse(null);
	}

	private void show(ConfigurablePage<M> page)
	{
		current = page;
		// Replaces the previous page in the content area.
		content.getChildren().setAll(page);
		heading.setText(page.getSummary());
		// The page is loaded before the buttons are set, so they reflect its state after refresh.
		page.startLoad();
		updateControls();
		// The window is resized to fit each page.
		stage.sizeToScene();
	}

	private void next()
	{
		ConfigurablePage<M> target = nextPage();
		// Validity is checked again here, not left to the disabled button alone.
		if (target != null && current.isValid())
			{
				// Only Next pushes, so going Back and then Next again does not grow the history
				// twice.
				history.push(current);
				show(target);
			}
	}

	private void back()
	{
		if (!history.isEmpty())
			{
				// Back does not check the current page's validity.
				show(history.pop());
			}
	}

	private void finish()
	{
		// The page's finish() is asked last and only on a valid last page; false keeps the wizard
		// open.
		if (nextPage() == null && current.isValid() && current.finish())
			{
				finished = true;
				close();
			}
	}

	private void updateControls()
	{
		heading.setText(current.getSummary());
		StatusMessage status = current.getMessage();
		message.setText(status == null ? "" : status.getText());
		// Only ERR turns the message red; other severities show in the default color.
		message.setStyle(status != null && status.getSeverity() == Severity.ERR ? "-fx-text-fill: firebrick" : "");
		boolean busy = busyTasks > 0;
		// nextPage is worked out on every update, so a page may change its next page as its input
		// changes.
		boolean last = nextPage() == null;
		back.setDisable(busy || history.isEmpty());
		next.setDisable(busy || last || !current.isValid());
		// Next and Finish are never both enabled: Next needs a page after this one, Finish needs
		// none.
		finish.setDisable(busy || !last || !current.isValid());
	}

	/**
	 * Runs the pages' tasks: their work off the FX thread, then their results on it.
	 */
	public final class TaskRunner
	{
		private TaskRunner()
		{
		}

		public void run(PageTask<M> task)
		{
			Checks.run(() ->
				{
					// The page is marked busy for every task; only blocking tasks also hold the
					// wizard's buttons.
					task.getStep().setBusy(true);
					if (task.isBlocking())
						{
							busyTasks++;
							updateControls();
						}
					// Only this callback clears the busy flag and lowers the count, so a task that
					// never calls it leaves the buttons disabled.
					task.start(() ->
						{
							task.getStep().setBusy(false);
							if (task.isBlocking())
								{
									busyTasks--;
									updateControls();
								}
						});
				});
		}
	}
}
