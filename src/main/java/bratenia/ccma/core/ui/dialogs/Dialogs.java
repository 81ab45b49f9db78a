package bratenia.ccma.core.ui.dialogs;

import bratenia.ccma.application.JavaFX;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.utils.checks.Checks;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Modality;

/**
 * Message, confirmation and option dialogs. Each call may come from any thread: the dialog is
 * shown on the graphics thread and the call returns when the user has closed it.
 */
public final class Dialogs
{
	static { if (!JavaFX.isInitialized()) { JavaFX.initialize(); } }

	/** Dialog icons; each also picks the matching standard alert look. */
	public static final Image ERROR = icon("error");
	/**
	 * The icons are compared by identity in ask, so only these instances pick a standard alert
	 * look.
	 */
	public static final Image WARNING = icon("warning");
	public static final Image INFO = icon("info");

	/** The answer {@link #showConfirmDialog} gives when the user declines. */
	public static final Object NO_OPTION = ButtonType.NO;

	/**
	 * Only static methods; never instantiated.
	 */
	private Dialogs()
	{
	}

	/** Shows a message without an icon. */
	public static void show(WindowHolder owner, String message, String title, boolean modal)
	{
		show(owner, message, title, null, modal);
	}

	/** Shows a message with an icon ({@link #ERROR}, {@link #WARNING}, {@link #INFO}). */
	public static void show(WindowHolder owner, String message, String title, Image icon, boolean modal)
	{
		ask(owner, message, title, icon, modal, ButtonType.OK);
	}

	/** Asks a yes/no question; returns {@link #NO_OPTION} unless the user chose yes. */
	public static Object showConfirmDialog(WindowHolder owner, String message, String title, boolean modal)
	{
		// Any answer but yes, including closing the dialog without a button, gives NO_OPTION.
		return ask(owner, message, title, null, modal, ButtonType.YES, ButtonType.NO) == ButtonType.YES
				? ButtonType.YES : NO_OPTION;
	}

	/**
	 * Offers the options (shown by their text) as buttons; the last one also answers closing the
	 * dialog. Returns the option chosen, or null.
	 */
	public static Object showOptionDialog(WindowHolder owner, String message, String title, Image icon, boolean modal,
			Object... options)
	{
		ButtonType[] buttons = new ButtonType[options.length];
		// The last option is the cancel-close button, so closing the window answers with it.
		for (int i = 0; i < options.length; i++)
			buttons[i] = new ButtonType(String.valueOf(options[i]),
					i == options.length - 1 ? ButtonData.CANCEL_CLOSE : ButtonData.OTHER);
		ButtonType chosen = ask(owner, message, title, icon, modal, buttons);
		for (int i = 0; i < options.length; i++)
		{
			// Buttons are made fresh for each call, so identity picks out the option that was
			// chosen.
			if (buttons[i] == chosen)
				return options[i];
		}
		// Reached only when no button matched the answer.
		return null;
	}

	private static ButtonType ask(WindowHolder owner, String message, String title, Image icon, boolean modal,
			ButtonType... buttons)
	{
		// A one-element array lets the lambda hand the answer back to the caller.
		ButtonType[] chosen = new ButtonType[1];
		Checks.run(() -> {
			// Any other icon, or none, shows an alert of type NONE with the plain look.
			AlertType type = icon == ERROR ? AlertType.ERROR : icon == WARNING ? AlertType.WARNING
					: icon == INFO ? AlertType.INFORMATION : AlertType.NONE;
			Alert alert = new Alert(type, message, buttons);
			alert.setTitle(title);
			// Without a header the message stands alone under the title.
			alert.setHeaderText(null);
			alert.initOwner(owner);
			alert.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
			// The minimum height is held at the preferred height so a long message is not cut off.
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			// An empty answer, from closing the window without a button, becomes null.
			chosen[0] = alert.showAndWait().orElse(null);
		});
		return chosen[0];
	}

	private static Image icon(String name)
	{
		// The icons must be on the class path: a missing one fails when this class is first
		// loaded.
		return new Image(Dialogs.class.getResource("/graphics/icons/common/48x48/" + name + ".png").toExternalForm());
	}
}
