/*
 * Label for one short status message, from a StatusMessage or from text plus severity; ERR shows
 * red, every other severity black.
 */
package bratenia.ccma.core.ui.status;

import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;

import javafx.scene.control.Label;
import javafx.scene.paint.Color;

/**
 * Label showing a short status message; errors show in red.
 */
public class StatusLabel extends Label
{
	public void show(StatusMessage message)
	{
		show(message.getText(), message.getSeverity());
	}

	public void show(String text, Severity severity)
	{
		setText(text);
		setTextFill(severity == Severity.ERR ? Color.RED : Color.BLACK);
	}

	public void clear()
	{
		// Only the text is cleared; the fill colour stays until the next show.
		setText("");
	}
}
