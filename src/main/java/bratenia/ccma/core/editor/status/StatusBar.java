package bratenia.ccma.core.editor.status;

import bratenia.utils.checks.Checks;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The line at the bottom of an editor window showing what the editor is doing.
 */
public final class StatusBar extends HBox
{
	private final Label message = new Label();

	public StatusBar()
	{
		// The padding is 2 pixels above and below and 6 at the sides, which keeps the text off the
		// window edge.
		setPadding(new Insets(2, 6, 2, 6));
		getChildren().add(message);
	}

	/** Shows the text (on the graphics thread, from any thread). */
	public void showMessage(String text)
	{
		// This may be called from any thread, because Checks.run performs the update for it.
		Checks.run(() -> message.setText(text));
	}

	public void dispose()
	{
		// This sets the text directly, not through Checks.run as showMessage does, so call it on
		// the graphics thread.
		message.setText("");
	}
}
