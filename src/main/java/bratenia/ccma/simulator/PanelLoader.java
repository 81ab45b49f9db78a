/*
 * Draws the simulated spectrum as a polyline and the selected line as a vertical marker on one
 * pane. It redraws when the model's spectrum, the selection or the pane's size changes. The first
 * draw that finds a spectrum puts the pane into the scene root's centre, so the centre stays as it
 * was until a simulation has finished.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.simulator.model.SimulationState.Peak;
import bratenia.ccma.simulator.model.SimulationState.Spectrum;

import java.util.Arrays;

import javafx.beans.InvalidationListener;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;

/**
 * Loads the spectrum panel into the scene once a simulation is computed and redraws it (the
 * spectrum, scaled to its tallest point, and a marker at the selected line) as it changes.
 */
public final class PanelLoader
{
    /**
     * Blank band kept above and below the trace, in pixels.
     */
    private static final double MARGIN = 10;

    private final SimulatorController controller;
    private final Pane panel = new Pane();
    private final Polyline trace = new Polyline();
    private final Line marker = new Line();
    private final InvalidationListener redraw = o -> draw();

    public PanelLoader(SimulatorController controller)
    {
        this.controller = controller;
        marker.setStroke(Color.ORANGERED);
        panel.getChildren().addAll(trace, marker);
        controller.getDocumentModel().spectrumProperty().addListener(redraw);
        controller.getSelectionHandler().selectedProperty().addListener(redraw);
        panel.widthProperty().addListener(redraw);
        panel.heightProperty().addListener(redraw);
    }

    private void draw()
    {
        Spectrum spectrum = controller.getDocumentModel().spectrumProperty().get();
        if (spectrum == null)
        {
            return;
        }
        if (controller.getSceneManager().getRoot().getCenter() != panel)
        {
            controller.getSceneManager().getRoot().setCenter(panel);
        }
        double[] values = spectrum.values();
        // Double.MIN_VALUE keeps the divisor above zero, so an all-zero or empty spectrum draws
        // along the bottom instead of dividing by zero.
        double max = Math.max(Arrays.stream(values).max().orElse(0), Double.MIN_VALUE);
        double w = panel.getWidth();
        double h = panel.getHeight() - 2 * MARGIN;
        Double[] points = new Double[2 * values.length];
        for (int i = 0; i < values.length; i++)
        {
            points[2 * i] = w * i / (values.length - 1);
            // The maximum maps to MARGIN at the top and zero maps to MARGIN plus h at the bottom;
            // in a 600 pixel pane h is 580, so half the maximum lands at y 300.
            points[2 * i + 1] = MARGIN + h - h * values[i] / max;
        }
        trace.getPoints().setAll(points);
        Peak selected = controller.getSelectionHandler().selectedProperty().get();
        marker.setVisible(selected != null);
        if (selected != null)
        {
            // Points run from the high ppm end at x 0 to the low end at x w; with high 10, low 0
            // and width 800, a line at 2.5 ppm sits at x 600.
            double x = w * (spectrum.high() - selected.shift()) / (spectrum.high() - spectrum.low());
            marker.setStartX(x);
            marker.setEndX(x);
            marker.setStartY(MARGIN);
            marker.setEndY(MARGIN + h);
        }
    }

    public void release()
    {
        controller.getDocumentModel().spectrumProperty().removeListener(redraw);
        controller.getSelectionHandler().selectedProperty().removeListener(redraw);
    }
}
