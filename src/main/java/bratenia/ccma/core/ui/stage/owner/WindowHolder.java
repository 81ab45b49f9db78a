package bratenia.ccma.core.ui.stage.owner;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A top-level application window; it owns the dialogs that its program opens.
 */
public class WindowHolder extends Stage
{
	/**
	 * Returns the focused application window, else the first one showing, else null. Call on the
	 * graphics thread.
	 */
	public static WindowHolder getInstance()
	{
		WindowHolder found = null;
		for (Window w : Window.getWindows())
		{
			// The first showing window is kept unless a later one has focus; a focused window
			// always wins.
			if (w instanceof WindowHolder && w.isShowing() && (found == null || w.isFocused()))
				found = (WindowHolder) w;
		}
		return found;
	}
}
