package bratenia.ccma.core.desktop;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.views.simulation.peaks.PeakSpectrumSimulator;
import bratenia.ccma.core.views.simulation.peaks.SimulatedPeak;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the clusters of a compound bound to a spectrum: their ranges and their rendered lines.
 */
public final class ProfileHelpers
{
    private ProfileHelpers()
    {
    }

    /** @return true if the cluster's position follows the spectrum's pH, so pairs of such clusters move together */
    public static boolean isPairable(AlignmentSettings settings, int cluster)
    {
        // A fixed cluster, or any cluster of a compound without a pH indicator, does not move with
        // pH, so it is never paired.
        return settings.getPhIndicator() != null && !settings.isFixed(cluster);
    }

    /** @return the ppm range the cluster's centre may be moved within */
    public static Range rangeForCluster(AlignmentSettings settings, int cluster)
    {
        return settings.getTransformWindow(cluster);
    }

    /**
     * @param settings a compound bound to the spectrum
     * @param spectrum the spectrum
     * @param cluster a cluster, or -1 for all
     * @param concentration the concentration (mM) rendered
     * @return the compound's line on the spectrum's points, its peaks at their placed positions
     */
    public static double[] render(AlignmentSettings settings, Spectrum spectrum, int cluster, double concentration)
    {
        List<SimulatedPeak> peaks = new ArrayList<>();
        for (int c = 0; c < settings.getClusterCount(); c++)
            for (int p = 0; cluster < 0 || c == cluster ? p < settings.getPeakCount(c) : false; p++)
                peaks.add(SimulatedPeak.create(settings.getPeakAmplitude(c, p) * concentration * spectrum.getScale(),
                    spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, settings.getPeakPosition(c, p)),
                    settings.getPeakWidth(c, p) / spectrum.getPointSpacing()));
        // The line has the spectrum's size, so its indices match the data's points.
        double[] line = new double[spectrum.size()];
        new PeakSpectrumSimulator(peaks.toArray(new SimulatedPeak[0])).render(false, new double[][] {line});
        return line;
    }
}
