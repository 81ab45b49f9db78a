/*
 * Holds the busy flag that TaskRunner raises while a simulation runs and that BindingTool turns
 * into the window's wait cursor.
 */
package bratenia.ccma.simulator.state;

import bratenia.ccma.common.framework.app.AppState;
import bratenia.ccma.common.framework.display.DisplayState;
import bratenia.ccma.common.framework.views.ViewState;
import bratenia.ccma.simulator.SimulatorController;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The Simulator's state apart from its document: whether a simulation is being computed.
 */
public final class StateTracker implements AppState, ViewState, DisplayState
{
    /**
     * Starts false, so the cursor is normal until the first simulation is submitted.
     */
    private final BooleanProperty busy = new SimpleBooleanProperty(false);

    public StateTracker(SimulatorController controller)
    {
    }

    public BooleanProperty busyProperty()
    {
        return busy;
    }

    public void release()
    {
        busy.set(false);
    }
}
