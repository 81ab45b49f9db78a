package bratenia.ccma.common.ui.panels;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * A framed section of a dialog holding one node, e.g. a help text.
 */
public class Section extends StackPane
{
    public Section(Node content)
    {
        super(content);
        // The padding keeps the content clear of the rounded border.
        setPadding(new Insets(8));
        // The border colour is the theme's base made 20% darker, so it follows the theme.
        setStyle("-fx-border-color: derive(-fx-base, -20%); -fx-border-radius: 3;");
    }
}
