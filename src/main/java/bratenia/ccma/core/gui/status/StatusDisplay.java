package bratenia.ccma.core.gui.status;

import javafx.scene.control.Label;

/**
 * The status line at the bottom of a program window, showing the last task's message.
 */
public class StatusDisplay extends Label
{
}
