package bratenia.ccma.core.ui.panes;

import javafx.scene.control.Label;
import javafx.scene.paint.Color;

/**
 * The message line of a dialog.
 */
public final class StatusBar extends Label
{
	/** How serious a message is. */
	public enum Severity
	{
		ERR
	}

	/** Shows a message of the given severity. */
	public void show(String message, Severity severity)
	{
		// Only ERR is coloured; any other severity, or null, shows in black.
		setTextFill(severity == Severity.ERR ? Color.FIREBRICK : Color.BLACK);
		setText(message);
	}

	/** Removes the message. */
	public void clear()
	{
		// A null text removes the message.
		setText(null);
	}
}
