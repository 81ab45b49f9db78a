package bratenia.ccma.common.ui.fx.input;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * Handler of key events.
 */
@FunctionalInterface
public interface KeyHandler extends EventHandler<KeyEvent>
{
}
