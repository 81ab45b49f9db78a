package bratenia.ccma.core.editor.sidebar;

import bratenia.ccma.common.ui.action.core.AppAction;

/**
 * The actions showing and hiding an editor's sidebars.
 */
public interface SidebarActions
{
	/**
	 * Each action shows or hides one sidebar, so the two sides can be toggled separately.
	 */
	AppAction getLeftSidebarAction();

	AppAction getRightSidebarAction();
}
