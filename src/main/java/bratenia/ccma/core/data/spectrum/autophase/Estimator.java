package bratenia.ccma.core.data.spectrum.autophase;

import bratenia.ccma.core.analysis.model.peaks.ModelParams;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.range.Range;

/**
 * Estimates a cluster's concentration: the least-squares scale of its line at 1 mM to the model's data over
 * the cluster's region.
 */
public final class Estimator
{
    private Estimator()
    {
    }

    /**
     * @param spectrum the spectrum
     * @param settings the compound, bound to the spectrum
     * @param model the data compared
     * @param cluster the cluster
     * @param shiftPoints points by which the cluster's line is moved
     * @return the estimated concentration (mM), at least 0
     */
    public static double estimate(Spectrum spectrum, AlignmentSettings settings, ModelParams model, int cluster,
            int shiftPoints)
    {
        // The line is rendered at 1 mM, so its fitted scale is the concentration in mM.
        double[] line = ProfileHelpers.render(settings, spectrum, cluster, 1.0);
        double[] data = model.data();
        Range region = settings.getRegion(cluster, false);
        // Point 0 is the highest ppm, so the region's upper ppm gives the lower point index and a
        // ≤ b.
        double a = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, region.upper());
        double b = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, region.lower());
        double dot = 0, norm = 0;
        // a is truncated and b rounded up, so points cut by the region's edges are included. The
        // bounds are clamped to the data.
        for (int i = Math.max(0, (int) a); i <= Math.min(data.length - 1, (int) Math.ceil(b)); i++)
        {
            // The line is moved right by shiftPoints. Positions falling outside it contribute 0.
            int j = i - shiftPoints;
            double s = j >= 0 && j < line.length ? line[j] : 0;
            dot += s * data[i];
            norm += s * s;
        }
        // dot/norm is the least-squares scale; for example, data equal to 2 × line gives 2. A
        // negative fit is clipped to 0. No line inside the region (norm 0) also gives 0.
        return norm > 0 ? Math.max(0, dot / norm) : 0;
    }
}
