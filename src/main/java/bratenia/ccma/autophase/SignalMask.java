package bratenia.ccma.autophase;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.utils.logging.Log;

import java.util.Arrays;

/**
 * Marks the points of a spectrum that stand out of the noise as signal.
 */
public final class SignalMask
{
    /** Points further than this many noise deviations from the median are signal. */
    static final double SIGNAL_LEVEL = 5;

    private SignalMask()
    {
    }

    /**
     * @param positiveOnly whether only points above the median count as signal
     * @param verbose whether to log how many points are signal
     * @return true for each signal point
     */
    public static boolean[] create(Spectrum spectrum, boolean positiveOnly, boolean verbose)
    {
        double[] y = spectrum.getData();
        double median = median(y), limit = SIGNAL_LEVEL * noise(y);
        boolean[] mask = new boolean[y.length];
        int count = 0;
        for (int i = 0; i < y.length; i++)
        {
            double d = y[i] - median;
            // With positiveOnly, points below the median never count, however far off they are.
            mask[i] = (positiveOnly ? d : Math.abs(d)) > limit;
            if (mask[i])
                count++;
        }
        Log.info(verbose, "signal mask: " + count + " of " + y.length + " points are signal");
        return mask;
    }

    /** The noise deviation, from the median absolute difference of neighbouring points. */
    static double noise(double[] y)
    {
        // Needs at least two points, or median gets an empty array.
        double[] diff = new double[y.length - 1];
        for (int i = 0; i < diff.length; i++)
            diff[i] = Math.abs(y[i + 1] - y[i]);
        // 1.4826 turns a median absolute deviation into a standard deviation for normal noise. The
        // difference of two independent points has sqrt(2) times the deviation of one, hence the
        // division.
        return 1.4826 * median(diff) / Math.sqrt(2);
    }

    static double median(double[] values)
    {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        // For an even count this takes the upper middle value, not the mean: 1,2,3,4 gives 3.
        return sorted[sorted.length / 2];
    }
}
