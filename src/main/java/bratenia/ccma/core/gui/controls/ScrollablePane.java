package bratenia.ccma.core.gui.controls;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * A scroll pane around one node whose scroll bars can show only while the node does not fit.
 */
public class ScrollablePane extends ScrollPane
{
	public ScrollablePane(Node content)
	{
		super(content);
	}

	/** @param auto true to show the scroll bars only while needed, false to never show them */
	public void setAutoScroll(boolean auto)
	{
		// Both bars always get the same policy.
		ScrollBarPolicy policy = auto ? ScrollBarPolicy.AS_NEEDED : ScrollBarPolicy.NEVER;
		setHbarPolicy(policy);
		setVbarPolicy(policy);
	}
}
