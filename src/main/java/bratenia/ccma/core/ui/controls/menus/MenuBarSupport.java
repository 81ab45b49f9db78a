package bratenia.ccma.core.ui.controls.menus;

import bratenia.utils.PlatformDetector;

import javafx.scene.control.MenuBar;

/**
 * Platform set-up of menu bars.
 */
public final class MenuBarSupport
{
	private MenuBarSupport()
	{
	}

	/** Puts the menu bar in the system menu bar on macOS. */
	public static void configure(MenuBar menuBar)
	{
		// On other platforms the bar stays inside the window.
		menuBar.setUseSystemMenuBar(PlatformDetector.isMac());
	}
}
