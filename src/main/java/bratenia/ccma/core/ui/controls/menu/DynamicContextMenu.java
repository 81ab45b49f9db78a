package bratenia.ccma.core.ui.controls.menu;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/**
 * A context menu whose items are made afresh for the node it is opened on, each time it opens.
 */
public class DynamicContextMenu extends ContextMenu
{
	/**
	 * Opens this menu on the node when the user asks for its context menu.
	 *
	 * @param node the node
	 */
	public void install(Node node)
	{
		node.setOnContextMenuRequested(event ->
		{
			// prepare fills the items for this node; when it leaves none, the menu is not shown.
			if (prepare(node))
			{
				show(node, event.getScreenX(), event.getScreenY());
			}
			// The request is consumed even when nothing is shown, so it never reaches a parent's
			// handler.
			event.consume();
		});
	}

	/**
	 * Sets the items for the node the menu opens on.
	 *
	 * @param owner the node
	 * @return true if the menu has items to show
	 */
	protected boolean prepare(Node owner)
	{
		return !getItems().isEmpty();
	}
}
