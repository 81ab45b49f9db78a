package bratenia.ccma.core.gui.controls.menu;

import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.core.ui.controls.menus.ActionMenuItem;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/**
 * A context menu of action items; it opens only when {@link #canShow(Node)} allows it for the node it is asked for.
 */
public class ActionContextMenu extends ContextMenu
{
	private final AppAction[] actions;

	public ActionContextMenu(AppAction... actions)
	{
		// The array is kept as given, so canShow checks the very actions the items were made from.
		this.actions = actions;
		for (AppAction action : actions)
			getItems().add(new ActionMenuItem(action));
	}

	/**
	 * @param target the node the menu is asked for
	 * @return true if the menu may open there: at least one of its actions is enabled
	 */
	protected boolean canShow(Node target)
	{
		// A single enabled action is enough for the whole menu to open.
		for (AppAction action : actions)
		{
			if (action.isEnabled())
				return true;
		}
		// This is also false for a menu with no actions.
		return false;
	}

	@Override
	public void show(Node anchor, double screenX, double screenY)
	{
		// When canShow refuses, the request is dropped and no menu opens.
		if (canShow(anchor))
			super.show(anchor, screenX, screenY);
	}
}
