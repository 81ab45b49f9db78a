package bratenia.ccma.core.ui.panes;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;

/**
 * A group of controls under a title, always expanded.
 */
public final class TitledGroup extends TitledPane
{
	public TitledGroup(String title, Node content)
	{
		super(title, content);
		// Not collapsible, so the group stays expanded.
		setCollapsible(false);
	}
}
