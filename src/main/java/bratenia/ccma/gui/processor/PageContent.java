package bratenia.ccma.gui.processor;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * The pane a processing page shows in the Processor's tool area.
 */
public abstract class PageContent extends BorderPane
{
	protected PageContent()
	{
		setPadding(new Insets(8));
	}

	/** @param content the page's controls */
	protected void setContent(Node content)
	{
		// Centre only: PageForm keeps the bottom region for its message bar and action button.
		setCenter(content);
	}
}
