/*
 * Wraps the scene manager's scene in the Simulator's window and shuts the controller down when the
 * window is hidden.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.common.framework.editor.EditorFrame;
import bratenia.ccma.common.framework.windows.WindowSupport;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;

/**
 * The Simulator's main window; closing it shuts the Simulator down.
 */
public final class SimulatorWindow extends WindowHolder implements EditorFrame, WindowSupport
{
    public SimulatorWindow(SimulatorController controller)
    {
        setScene(controller.getSceneManager().getScene());
        setOnHidden(event -> controller.shutdown());
    }

    public void release()
    {
        // Dropping the handler first keeps this close from calling shutdown a second time.
        setOnHidden(null);
        close();
    }
}
