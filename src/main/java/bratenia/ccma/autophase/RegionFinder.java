package bratenia.ccma.autophase;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.utils.ranges.IntRange;

/**
 * Finds the regions of a spectrum that the phase optimisation looks at.
 */
public final class RegionFinder
{
    private RegionFinder()
    {
    }

    /** Points whose magnitude is below this fraction of the largest one are outside the active region. */
    private static final double ACTIVE_FRACTION = 0.05;

    /**
     * The points from the first to the last that stand out of the noise and reach a twentieth of the largest
     * magnitude; all points if none do. Outside it lie the peaks' tails and the noise.
     */
    public static IntRange findRegion(Spectrum spectrum)
    {
        double[] y = spectrum.getData();
        // Deviations are measured from the median, so a baseline offset does not count as signal.
        double median = SignalMask.median(y), largest = 0;
        for (double v : y)
            largest = Math.max(largest, Math.abs(v - median));
        // With noise 2 and largest deviation 400, the limit is max(10, 20) = 20.
        double limit = Math.max(SignalMask.SIGNAL_LEVEL * SignalMask.noise(y), ACTIVE_FRACTION * largest);
        int first = -1, last = -1;
        for (int i = 0; i < y.length; i++)
            if (Math.abs(y[i] - median) > limit)
            {
                if (first < 0)
                    first = i;
                last = i;
            }
        return first < 0 ? spectrum.activeRange() : new IntRange(first, last);
    }

    /**
     * @param signalMask true at the signal points
     * @return the region for tuning the first order phase (the whole spectrum, whose ends it bends most) and the
     *         region for tuning the zero order phase (from the first to the last signal point), or null without
     *         signal
     */
    public static IntRange[] findRegions(Spectrum spectrum, boolean[] signalMask)
    {
        int first = -1, last = -1;
        // Indexes are mask positions, so the mask must be as long as the spectrum's data.
        for (int i = 0; i < signalMask.length; i++)
            if (signalMask[i])
            {
                if (first < 0)
                    first = i;
                last = i;
            }
        return first < 0 ? null : new IntRange[] { spectrum.activeRange(), widened(first, last, signalMask.length) };
    }

    private static IntRange widened(int first, int last, int size)
    {
        // Widens by 2% of the points on each side, clamped to the ends. With 1000 points and
        // signal from 100 to 300, the region is 80 to 320. Under 50 points there is no margin.
        int margin = size / 50;
        return new IntRange(Math.max(0, first - margin), Math.min(size - 1, last + margin));
    }
}
