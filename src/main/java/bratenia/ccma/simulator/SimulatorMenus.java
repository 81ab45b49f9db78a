/*
 * Builds a File menu holding one Exit item and places the menu bar at the top of the scene root,
 * so the scene manager must exist first.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.common.framework.actions.MenuProvider;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

/**
 * The Simulator's menu bar, at the top of its scene.
 */
public final class SimulatorMenus implements MenuProvider
{
    private final MenuBar menuBar = new MenuBar();

    public SimulatorMenus(SimulatorController controller)
    {
        MenuItem exit = new MenuItem(Messages.exitActionName$);
        // The controls are looked up only when the item is clicked, so they need to exist only by
        // then.
        exit.setOnAction(event -> controller.getControls().exitAction.fire());
        menuBar.getMenus().add(new Menu(Messages.fileMenu$, null, exit));
        controller.getSceneManager().getRoot().setTop(menuBar);
    }

    @Override
    public void release()
    {
        menuBar.getMenus().clear();
    }
}
