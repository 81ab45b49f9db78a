package bratenia.ccma.autophase;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.utils.logging.Log;
import bratenia.utils.range.Range;

/**
 * Detects the extent of the strongest signal of a spectrum (as a rule the residual solvent peak).
 */
public final class Detector
{
    /** The signal ends where its magnitude falls below this fraction of its top. */
    private static final double EDGE = 0.01;

    private Detector()
    {
    }

    /**
     * @param verbose whether to log the result
     * @return the points from one end of the strongest signal to the other
     */
    public static Range detect(Spectrum spectrum, boolean verbose)
    {
        double[] y = spectrum.getData();
        double median = SignalMask.median(y);
        int top = 0;
        // Needs at least two points, since the noise is taken over neighbouring differences. On
        // ties, the earliest point wins.
        for (int i = 1; i < y.length; i++)
            if (Math.abs(y[i] - median) > Math.abs(y[top] - median))
                top = i;
        // With a peak 1000 above the median and noise 4, 1% gives 10 and five deviations give 20,
        // so the edge is at 20.
        double limit = Math.max(EDGE * Math.abs(y[top] - median), SignalMask.SIGNAL_LEVEL * SignalMask.noise(y));
        int lo = top, hi = top;
        // Each end stops at the last neighbour still beyond the limit.
        while (lo > 0 && Math.abs(y[lo - 1] - median) > limit)
            lo--;
        while (hi < y.length - 1 && Math.abs(y[hi + 1] - median) > limit)
            hi++;
        Range range = new Range(lo, hi);
        Log.info(verbose, "strongest signal at points " + range.describe());
        return range;
    }
}
