package bratenia.ccma.core.widgets.menu.items;

import javafx.scene.control.Menu;

/**
 * A submenu of a popup menu, grouping the operations on a filtered part of the document.
 */
public final class FilterMenu extends Menu
{
	/**
	 * Only the label is set; it behaves as a plain Menu.
	 */
	public FilterMenu(String text)
	{
		super(text);
	}
}
