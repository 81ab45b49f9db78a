package bratenia.ccma.simulator;

import bratenia.ccma.common.framework.scene.SceneSupport;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

/**
 * The Simulator's scene: menus on top, the lines on the left, the simulated spectrum in the centre.
 */
public final class SceneManager implements SceneSupport
{
    private final BorderPane root = new BorderPane();
    /**
     * The root is shared: the menus, sidebar and panel loader each fill one of its regions.
     */
    private final Scene scene = new Scene(root, 900, 600);

    public SceneManager(SimulatorController controller)
    {
    }

    public BorderPane getRoot()
    {
        return root;
    }

    public Scene getScene()
    {
        return scene;
    }

    public void release()
    {
        // Clearing the children detaches the menus, sidebar and panel from the scene.
        root.getChildren().clear();
    }
}
