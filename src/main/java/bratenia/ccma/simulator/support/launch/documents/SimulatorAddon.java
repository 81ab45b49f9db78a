package bratenia.ccma.simulator.support.launch.documents;

import bratenia.ccma.common.framework.editor.EditorAddon;
import bratenia.ccma.simulator.SimulatorController;

/**
 * The Simulator's extension for activated installations. The controller only creates it when
 * the installation is activated, which the licence stand-in never is.
 */
public final class SimulatorAddon implements EditorAddon
{
    /**
     * The controller is neither kept nor used, so release has nothing to free.
     */
    public SimulatorAddon(SimulatorController controller)
    {
    }

    @Override
    public void release()
    {
    }
}
