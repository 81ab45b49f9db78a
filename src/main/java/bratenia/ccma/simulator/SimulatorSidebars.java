/*
 * Shows the document's lines in a list on the left of the scene root and passes the list's
 * selection to the selection handler.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.common.framework.display.sidebar.SidebarProvider;
import bratenia.ccma.simulator.model.SimulationState.Peak;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import org.eclipse.osgi.util.NLS;

/**
 * The Simulator's left sidebar: the document's lines; choosing one selects it.
 */
public final class SimulatorSidebars implements SidebarProvider
{
    private final ListView<Peak> lines = new ListView<>();
    private final ChangeListener<Peak> selectionListener;

    public SimulatorSidebars(SimulatorController controller)
    {
        // The view shares the document's observable list, so lines the model adds or removes
        // appear without copying.
        lines.setItems(controller.getDocumentModel().getPeaks());
        lines.setPrefWidth(300);
        lines.setCellFactory(list -> new ListCell<>()
        {
            @Override
            protected void updateItem(Peak peak, boolean empty)
            {
                super.updateItem(peak, empty);
                // Reused cells get null text when empty; otherwise the shift is shown to three
                // decimals, e.g. 1.23456 as 1.235, with height and width as they are.
                setText(empty || peak == null ? null : NLS.bind(Messages.peakText$,
                        new Object[] { String.format("%.3f", peak.shift()), peak.height(), peak.width() }));
            }
        });
        // One way only: when the handler clears its selection, the list's own selection does not
        // change.
        selectionListener = (o, old, peak) -> controller.getSelectionHandler().selectedProperty().set(peak);
        lines.getSelectionModel().selectedItemProperty().addListener(selectionListener);
        controller.getSceneManager().getRoot().setLeft(lines);
    }

    @Override
    public void release()
    {
        lines.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
        lines.setItems(null);
    }
}
