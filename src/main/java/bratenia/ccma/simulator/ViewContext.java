package bratenia.ccma.simulator;

import bratenia.ccma.common.framework.layout.LayoutContext;
import bratenia.ccma.simulator.model.SimulationState.Peak;

import java.util.List;

/**
 * The Simulator view's axis: the ppm range shown and the number of points simulated over it.
 */
public final class ViewContext implements LayoutContext
{
    /**
     * The number of values in every simulated spectrum.
     */
    public static final int POINTS = 4096;

    public ViewContext(SimulatorController controller)
    {
    }

    /** @return {high, low}: half a ppm beyond the outermost lines, or 10 to 0 ppm without lines */
    public double[] getRange(List<Peak> peaks)
    {
        // Lines at 1.2 and 7.8 ppm give 8.3 to 0.7; with no lines the defaults give 10 to 0.
        double high = peaks.stream().mapToDouble(Peak::shift).max().orElse(9.5) + 0.5;
        double low = peaks.stream().mapToDouble(Peak::shift).min().orElse(0.5) - 0.5;
        return new double[] { high, low };
    }

    public void release()
    {
    }
}
