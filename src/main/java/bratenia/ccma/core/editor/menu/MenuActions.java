package bratenia.ccma.core.editor.menu;

import bratenia.ccma.common.ui.action.core.AppAction;

/**
 * The actions of an editor that the application menus show.
 */
public interface MenuActions
{
	/**
	 * Shown in Help on macOS. It is disabled unless the editor enables it.
	 */
	AppAction getPreferencesAction();
}
