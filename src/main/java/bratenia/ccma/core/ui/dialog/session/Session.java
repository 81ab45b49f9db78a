package bratenia.ccma.core.ui.dialog.session;

import bratenia.utils.checks.Checks;

import java.util.ArrayList;

import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The dialog session of a task: closing it closes the modal dialogs the task left open.
 */
public final class Session
{
	/** The session of the running task. */
	public static final Session current = new Session();

	private Session()
	{
	}

	/** Closes the modal dialogs still showing. */
	public void close()
	{
		// The window list is copied first because hiding a window changes it. Only owned modal
		// stages are hidden; unowned and non-modal windows stay open.
		Checks.run(() -> new ArrayList<>(Window.getWindows()).stream()
			.filter(w -> w instanceof Stage && ((Stage) w).getModality() != Modality.NONE && ((Stage) w).getOwner() != null)
			.forEach(Window::hide));
	}
}
