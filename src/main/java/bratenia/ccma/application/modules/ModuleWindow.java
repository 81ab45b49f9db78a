package bratenia.ccma.application.modules;

import bratenia.ccma.application.AppType;

import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * An open program window, as the {@link ModuleManager} tracks it.
 */
public final class ModuleWindow
{
	private final AppType app;
	private final Window window;

	/**
	 * Package-private, so only ModuleManager creates entries.
	 */
	ModuleWindow(AppType app, Window window)
	{
		this.app = app;
		this.window = window;
	}

	/** @return which program this is */
	public AppType getInfo()
	{
		return app;
	}

	/** Asks the window to close, as its close button does (the program may ask to save first). */
	public void close()
	{
		// A close request rather than hiding directly, so the program's handlers may veto it; the
		// entry goes only once the window hides.
		window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	Window getWindow()
	{
		return window;
	}
}
