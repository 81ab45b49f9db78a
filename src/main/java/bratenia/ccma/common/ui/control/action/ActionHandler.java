package bratenia.ccma.common.ui.control.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handler of a control's action events, usable as a lambda wherever an {@code EventHandler<ActionEvent>} is expected.
 */
@FunctionalInterface
public interface ActionHandler extends EventHandler<ActionEvent>
{
}
