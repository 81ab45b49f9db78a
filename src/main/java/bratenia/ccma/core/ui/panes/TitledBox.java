package bratenia.ccma.core.ui.panes;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;

/**
 * A fixed (not collapsible) group of controls under a title.
 */
public class TitledBox extends TitledPane
{
	public TitledBox(String title, Node content)
	{
		super(title, content);
		// Not collapsible, so the content cannot be hidden.
		setCollapsible(false);
	}
}
