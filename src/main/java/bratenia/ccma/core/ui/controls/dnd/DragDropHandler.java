package bratenia.ccma.core.ui.controls.dnd;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Handler of the drop of a drag and drop gesture.
 */
public interface DragDropHandler extends EventHandler<Event>
{
}
