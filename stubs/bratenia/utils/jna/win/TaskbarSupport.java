package bratenia.utils.jna.win;

import javafx.stage.Window;

/**
 * STAND-IN for the Windows 7+ taskbar integration (application user model ids set through JNA on
 * shell32). The native part cannot run here: the taskbar is reported as unsupported and ids are
 * only remembered.
 */
public final class TaskbarSupport
{
	private static String appId;

	private TaskbarSupport()
	{
	}

	/** @return false: there is no Windows taskbar to talk to */
	public static boolean isSupported()
	{
		return false;
	}

	/** Remembers the process's application id. */
	public static void setAppId(String id)
	{
		appId = id;
	}

	/** Would set the window's taskbar id (null clears it); nothing to set here. */
	public static void setWindowAppId(Window window, String id)
	{
	}
}
