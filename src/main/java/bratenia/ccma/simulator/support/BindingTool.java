/*
 * Keeps the window title in step with the document's file and binds the scene's cursor to the busy
 * flag. The window and its scene must exist at construction, and release undoes both links.
 */
package bratenia.ccma.simulator.support;

import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.SimulatorWindow;
import bratenia.ccma.simulator.model.SimulationState;

import javafx.beans.binding.Bindings;
import javafx.scene.Cursor;

import org.eclipse.osgi.util.NLS;

/**
 * Binds the window to the Simulator's state: its title shows the document's file name, its cursor
 * waits while a simulation is computed.
 */
public final class BindingTool
{
    private final SimulatorWindow window;
    private final SimulationState state;
    private final ModelListener titleListener = change -> updateTitle();

    public BindingTool(SimulatorController controller)
    {
        window = controller.getWindow();
        state = controller.getDocumentModel();
        state.addListener(titleListener, EditorModelBase.Change.DOCUMENT_FILE);
        // The listener reports only later file changes, so the title is set once here.
        updateTitle();
        window.getScene().cursorProperty().bind(Bindings.when(controller.getStateTracker().busyProperty())
                .then(Cursor.WAIT).otherwise(Cursor.DEFAULT));
    }

    private void updateTitle()
    {
        EditorModelBase.Source source = state.getDocumentSource();
        // Without a source the title gets an empty argument; otherwise it gets only the file name,
        // e.g. run1.sim for /data/run1.sim.
        window.setTitle(NLS.bind(Messages.windowTitle$, source == null ? "" : source.getPath().getFileName()));
    }

    public void release()
    {
        state.removeListener(titleListener);
        // A bound property refuses to be set, so unbinding hands the cursor back to other code.
        window.getScene().cursorProperty().unbind();
    }
}
