package bratenia.ccma.core.ui.dialog.value;

import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.core.ui.status.StatusLabel;
import bratenia.utils.checks.Checks;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A dialog asking the user for a value: the subclass builds the content and, when OK or Cancel is
 * clicked, sets the result or cancels. Closing the window cancels.
 *
 * @param <T> type of the value
 */
public abstract class ValueDialog<T>
{
	private final Window owner;
	private final String title;
	private final String header;
	private final boolean modal;
	private final boolean cancellable;
	private final Button okButton = new Button("OK");
	private final StatusLabel statusBar = new StatusLabel();
	/**
	 * Stays true until the subclass clears it in onButtonClicked, so the close box counts as
	 * Cancel.
	 */
	private boolean cancelled = true;
	private T result;

	/**
	 * @param header text shown above the content, or null
	 * @param cancellable whether the dialog has a Cancel button
	 */
	protected ValueDialog(Window owner, String title, String header, boolean modal, boolean cancellable)
	{
		this.owner = owner;
		this.title = title;
		this.header = header;
		this.modal = modal;
		this.cancellable = cancellable;
	}

	/** @return the content, built on the graphics thread when the dialog is shown */
	protected abstract Region createContent();

	/** Called with the button clicked, before the dialog closes. */
	protected abstract void onButtonClicked(ButtonBase button);

	/** Called when the dialog has closed. */
	protected void onClose()
	{
	}

	protected Button getOkButton()
	{
		return okButton;
	}

	/** @return the line showing the dialog's messages */
	protected StatusLabel getStatusBar()
	{
		return statusBar;
	}

	protected void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	protected void setResult(T result)
	{
		this.result = result;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public T getResult()
	{
		return result;
	}

	/** Shows the dialog and waits until it is closed; may be called from any thread. */
	public ValueDialog<T> show()
	{
		Checks.run(() -> {
			// Unlike BaseDialog, every show builds a new stage and calls createContent again.
			Stage stage = new Stage();
			// A null owner leaves the dialog without one.
			stage.initOwner(owner);
			stage.initModality(modal ? Modality.WINDOW_MODAL : Modality.NONE);
			stage.setTitle(title);
			// The OK button and status line are reused across shows and moved into the new row
			// each time; the status line takes all spare width and pushes the buttons right.
			HBox buttons = new HBox(LayoutScale.scale(0.5), statusBar, okButton);
			HBox.setHgrow(statusBar, Priority.ALWAYS);
			statusBar.setMaxWidth(Double.MAX_VALUE);
			// Enter presses OK.
			okButton.setDefaultButton(true);
			// Set again on each show so that OK closes the stage of this show.
			okButton.setOnAction(e -> close(stage, okButton));
			if (cancellable)
			{
				Button cancel = new Button("Cancel");
				// Escape presses Cancel; without this button the dialog closes only by OK or the
				// close box.
				cancel.setCancelButton(true);
				cancel.setOnAction(e -> close(stage, cancel));
				buttons.getChildren().add(cancel);
			}
			buttons.setAlignment(Pos.CENTER_RIGHT);
			BorderPane root = new BorderPane(createContent());
			root.setTop(header == null ? null : new VBox(new Label(header)));
			root.setBottom(buttons);
			root.setPadding(new Insets(LayoutScale.scale(1)));
			BorderPane.setMargin(buttons, new Insets(LayoutScale.scale(1), 0, 0, 0));
			stage.setScene(new Scene(root));
			// Runs however the window closes, the close box included.
			stage.setOnHidden(e -> onClose());
			stage.showAndWait();
		});
		return this;
	}

	private void close(Stage stage, ButtonBase button)
	{
		// The subclass sets the result or cancels before the stage closes, so show() returns with
		// them set.
		onButtonClicked(button);
		stage.close();
	}
}
