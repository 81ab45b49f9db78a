package bratenia.ccma.core.ui.dialog.base;

import bratenia.ccma.core.ui.panes.StatusBar;
import bratenia.utils.checks.Checks;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A dialog with content made by the subclass, a message line and OK/Cancel buttons; {@link #open()} shows it
 * and waits, then {@link #getResult()} and {@link #isCancelled()} tell what the user chose. It may be made on
 * any thread: its window is made on the graphics thread when it opens.
 *
 * @param <T> the type of the result
 */
public abstract class BaseDialog<T>
{
	private final Button okButton = new Button("OK");
	private final Button cancelButton = new Button("Cancel");
	private final StatusBar statusBar = new StatusBar();
	private final Window owner;
	private final String title;
	private final Image icon;
	private final boolean modal;
	private final boolean resizable;
	private Stage stage;
	private T result;
	/**
	 * Starts cancelled, so closing the window with its close box counts as Cancel; by default only
	 * OK clears it.
	 */
	private boolean cancelled = true;

	/**
	 * @param owner the window the dialog belongs to, or null
	 * @param modal true to block the owner while open
	 * @param resizable true if the user may resize it
	 */
	protected BaseDialog(Window owner, String title, Image icon, boolean modal, boolean resizable)
	{
		this.owner = owner;
		this.title = title;
		this.icon = icon;
		this.modal = modal;
		this.resizable = resizable;
		// Enter presses OK and Escape presses Cancel.
		okButton.setDefaultButton(true);
		cancelButton.setCancelButton(true);
		okButton.setOnAction(e -> press(okButton));
		cancelButton.setOnAction(e -> press(cancelButton));
	}

	/** @return the dialog's content; called once, when the dialog is first opened */
	protected abstract Region createContent();

	/** Called for OK and Cancel before the dialog closes; by default OK accepts and Cancel cancels. */
	protected void onButtonPressed(ButtonBase button)
	{
		// Any button other than OK cancels.
		setCancelled(button != okButton);
	}

	/** Called when the dialog has closed. */
	protected void dispose()
	{
	}

	/** Shows the dialog and waits until it is closed. */
	public BaseDialog<T> open()
	{
		// Reset on every open, so a dialog opened again does not report the previous choice.
		cancelled = true;
		result = null;
		Checks.run(() -> {
			// The window is built on the first open and kept; later opens reuse it, so
			// createContent runs only once.
			if (stage == null)
			{
				stage = new Stage();
				if (owner != null)
					stage.initOwner(owner);
				stage.initModality(modal ? Modality.WINDOW_MODAL : Modality.NONE);
				stage.setTitle(title);
				if (icon != null)
					stage.getIcons().add(icon);
				stage.setResizable(resizable);
				HBox buttons = new HBox(8, okButton, cancelButton);
				buttons.setAlignment(Pos.CENTER_RIGHT);
				BorderPane root = new BorderPane(createContent(), null, null, new VBox(6, statusBar, buttons), null);
				root.setPadding(new Insets(12));
				stage.setScene(new Scene(root));
				// Runs on every hide, so a dialog opened several times is disposed each time it
				// closes.
				stage.setOnHidden(e -> dispose());
			}
			// Blocks until the dialog closes, so open() returns with the result and cancel flag
			// already set.
			stage.showAndWait();
		});
		return this;
	}

	private void press(ButtonBase button)
	{
		// The subclass sets the result and cancel flag before the window closes.
		onButtonPressed(button);
		stage.close();
	}

	public ButtonBase getOkButton()
	{
		return okButton;
	}

	public ButtonBase getCancelButton()
	{
		return cancelButton;
	}

	public StatusBar getStatusBar()
	{
		return statusBar;
	}

	public T getResult()
	{
		return result;
	}

	public void setResult(T result)
	{
		this.result = result;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}
}
