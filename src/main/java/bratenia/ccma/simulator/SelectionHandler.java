/*
 * Holds the Simulator's selected line and clears it whenever a change to the document's line list
 * leaves it out.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.simulator.model.SimulationState.Peak;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;

/**
 * The line selected in the Simulator; cleared when the line leaves the document.
 */
public final class SelectionHandler
{
    private final SimulatorController controller;
    private final ObjectProperty<Peak> selected = new SimpleObjectProperty<>();
    private final ListChangeListener<Peak> peaksListener = change -> {
        // Peak is a record, so contains compares by value: replacing the lines with equal ones
        // keeps the selection, and a null selection is just set to null again.
        if (!change.getList().contains(selected.get()))
        {
            selected.set(null);
        }
    };

    public SelectionHandler(SimulatorController controller)
    {
        this.controller = controller;
        controller.getDocumentModel().getPeaks().addListener(peaksListener);
    }

    public ObjectProperty<Peak> selectedProperty()
    {
        return selected;
    }

    public void release()
    {
        controller.getDocumentModel().getPeaks().removeListener(peaksListener);
        selected.set(null);
    }
}
