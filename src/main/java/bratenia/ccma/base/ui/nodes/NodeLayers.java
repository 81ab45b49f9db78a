package bratenia.ccma.base.ui.nodes;

import javafx.scene.Node;

/**
 * The stacking layer of a node among its siblings: a parent that honours layers keeps higher layers in front.
 */
public final class NodeLayers
{
	private static final String KEY = NodeLayers.class.getName();

	private NodeLayers()
	{
	}

	public static void setLayer(Node node, int layer)
	{
		node.getProperties().put(KEY, layer);
	}

	/** @return the node's layer, 0 if none was set */
	public static int getLayer(Node node)
	{
		Object layer = node.getProperties().get(KEY);
		return layer instanceof Integer ? (Integer) layer : 0;
	}
}
