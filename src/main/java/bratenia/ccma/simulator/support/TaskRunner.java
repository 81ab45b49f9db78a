/*
 * Recomputes the spectrum on a single background thread each time the document's line list
 * changes. It raises the busy flag on submit, then publishes the result and clears the flag
 * together through Checks.runLater.
 */
package bratenia.ccma.simulator.support;

import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.ViewContext;
import bratenia.ccma.simulator.model.SimulationState;
import bratenia.ccma.simulator.model.SimulationState.Peak;
import bratenia.ccma.simulator.model.SimulationState.Spectrum;
import bratenia.utils.checks.Checks;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.collections.ListChangeListener;

/**
 * Runs the simulation off the graphics thread whenever the document's lines change: the sum of
 * their Lorentzians over the view's range becomes the document's spectrum.
 */
public final class TaskRunner
{
    private final SimulatorController controller;
    /**
     * One worker runs jobs in submission order, so the spectrum for the latest list is published
     * last; as a daemon thread it does not keep the program alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "simulator-runner");
        t.setDaemon(true);
        return t;
    });
    private final ListChangeListener<Peak> peaksListener = change -> simulate();

    public TaskRunner(SimulatorController controller)
    {
        this.controller = controller;
        controller.getDocumentModel().getPeaks().addListener(peaksListener);
    }

    private void simulate()
    {
        SimulationState state = controller.getDocumentModel();
        // The copy and the range are taken on the calling thread, so the worker never reads the
        // observable list.
        List<Peak> peaks = List.copyOf(state.getPeaks());
        double[] range = ((ViewContext) controller.getViewContext()).getRange(peaks);
        controller.getStateTracker().busyProperty().set(true);
        executor.execute(() -> {
            double[] values = new double[ViewContext.POINTS];
            for (int i = 0; i < values.length; i++)
            {
                // Point 0 is the high end and point 4095 the low end; with the no-line range of 10
                // to 0 ppm, the step is 10/4095 ppm.
                double ppm = range[0] - (range[0] - range[1]) * i / (values.length - 1);
                for (Peak p : peaks)
                {
                    double half = p.width() / 2;
                    // Lorentzian in the half width: at the centre it adds the full height and half
                    // a width away half of it, so height 4 and width 0.02 give 2 at shift ± 0.01.
                    values[i] += p.height() * half * half / ((ppm - p.shift()) * (ppm - p.shift()) + half * half);
                }
            }
            Checks.runLater(() -> {
                state.spectrumProperty().set(new Spectrum(range[0], range[1], values));
                controller.getStateTracker().busyProperty().set(false);
            });
        });
    }

    public void release()
    {
        controller.getDocumentModel().getPeaks().removeListener(peaksListener);
        executor.shutdownNow();
    }
}
