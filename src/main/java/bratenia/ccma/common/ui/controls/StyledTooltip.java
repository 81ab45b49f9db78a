package bratenia.ccma.common.ui.controls;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * A tooltip that wraps long text and shows quickly and stays up long enough to be read.
 */
public class StyledTooltip extends Tooltip
{
	public StyledTooltip()
	{
		setWrapText(true);
		// Wrapping needs a width limit; the text breaks at 400 pixels.
		setMaxWidth(400);
		setShowDelay(Duration.millis(300));
		// Long enough to read a wrapped text of several lines.
		setShowDuration(Duration.seconds(30));
	}

	public StyledTooltip(String text)
	{
		this();
		setText(text);
	}
}
