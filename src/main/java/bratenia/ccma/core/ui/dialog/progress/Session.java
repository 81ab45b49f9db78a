package bratenia.ccma.core.ui.dialog.progress;

import bratenia.utils.checks.Checks;

import java.util.function.DoubleConsumer;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A progress dialog of a long job: shows a text and a bar, and lets the user stop the job. The job polls
 * {@link #getState()} for the stop request. {@link #NONE} is a session without a dialog.
 */
public class Session
{
	/** A session without a dialog, that is never stopped. */
	public static final Session NONE = new Session();

	/** What the dialog offers the user. */
	public enum Kind
	{
		/** A Stop button that asks the job to end. */
		STOP
	}

	/** The stop request of a job, polled by the job. */
	public static final class State
	{
		/**
		 * Volatile because the Stop button and the close box set it on the graphics thread while
		 * the job reads it on its own.
		 */
		private volatile boolean cancelled;

		public boolean isCancelled()
		{
			return cancelled;
		}
	}

	private final State state = new State();
	private Stage stage;
	private Label label;
	private ProgressBar bar;

	/**
	 * Opens a progress dialog over the owner window.
	 *
	 * @param kind the buttons the dialog offers
	 * @param showBar whether the dialog shows a progress bar
	 */
	public static Session open(String text, Window owner, Kind kind, boolean showBar)
	{
		// A session made without open(), such as NONE, has no stage, label or bar, so setText,
		// getTotal and close do nothing on it.
		Session session = new Session();
		Checks.run(() ->
			{
				session.label = new Label(text);
				session.label.setWrapText(true);
				session.bar = new ProgressBar(0);
				// A hidden bar still takes its place in the layout.
				session.bar.setVisible(showBar);
				session.bar.setMaxWidth(Double.MAX_VALUE);
				Button stop = new Button("Stop");
				stop.setId("stop");
				stop.setOnAction(e ->
					{
						session.state.cancelled = true;
						// Disabled after one press: a stop request cannot be withdrawn.
						stop.setDisable(true);
					});
				VBox root = new VBox(8, session.label, session.bar, stop);
				root.setPadding(new Insets(12));
				root.setPrefWidth(400);
				session.stage = new Stage();
				if (owner != null)
					{
						session.stage.initOwner(owner);
					}
				session.stage.setTitle(text);
				session.stage.setScene(new Scene(root));
				// Closing the window also requests the stop; the job still has to see the request
				// and end.
				session.stage.setOnCloseRequest(e -> session.state.cancelled = true);
				session.stage.show();
			});
		return session;
	}

	public State getState()
	{
		return state;
	}

	/**
	 * Shows a new text in the dialog.
	 */
	public void setText(String text)
	{
		// Until the dialog is built the label is null and the text is dropped.
		if (label != null)
			{
				Checks.runLater(() -> label.setText(text));
			}
	}

	/**
	 * Returns the sink of the job's fraction done, shown by the bar.
	 */
	public DoubleConsumer getTotal()
	{
		return fraction ->
			{
				if (bar != null)
					{
						// Each value posts its own update; ProgressBar takes 0 to 1, and a
						// negative value shows it as indeterminate.
						Checks.runLater(() -> bar.setProgress(fraction));
					}
			};
	}

	/**
	 * Closes the dialog; closing twice is harmless.
	 */
	public void close()
	{
		if (stage != null)
			{
				// Posted, so close may be called from the job's thread; closing a closed stage has
				// no effect.
				Checks.runLater(stage::close);
			}
	}
}
