package bratenia.ccma.base.ui.nodes;

import javafx.scene.Node;

/**
 * The stacking layer of a node among its siblings: higher layers are drawn in front (the node's view order).
 */
public final class NodeLayers
{
	private NodeLayers()
	{
	}

	public static void setLayer(Node node, int layer)
	{
		// JavaFX draws lower view orders in front, hence the negation.
		node.setViewOrder(-layer);
	}
}
