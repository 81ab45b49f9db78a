package bratenia.ccma.core.ui.common.menus;

import bratenia.ccma.core.app.context.ContextHolder;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/**
 * The popup menus of the editors' views.
 */
public final class PopupMenus
{
	private PopupMenus()
	{
	}

	/**
	 * A popup menu of a window whose items are made anew each time it is shown.
	 */
	public abstract static class Base extends ContextMenu
	{
		protected Base(ContextHolder host)
		{
		}

		/**
		 * Fills the menu for the node it is shown on; subclasses add their items after calling this.
		 *
		 * @return true if the menu is to be shown
		 */
		protected boolean refreshItems(Node source)
		{
			// Clearing first keeps items of the last showing from staying.
			getItems().clear();
			return true;
		}

		/** Shows the menu for the node at the screen position, with its items made anew. */
		@Override
		public void show(Node source, double screenX, double screenY)
		{
			// A menu whose refresh refuses, or that ends up empty, is not shown.
			if (refreshItems(source) && !getItems().isEmpty())
				super.show(source, screenX, screenY);
		}
	}
}
