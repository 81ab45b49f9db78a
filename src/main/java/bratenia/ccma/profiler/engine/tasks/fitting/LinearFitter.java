package bratenia.ccma.profiler.engine.tasks.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.analysis.CompoundClusters;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.utils.logging.Log;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The linear concentration fit: the non-negative least-squares scales of compound lines whose sum best matches
 * a target over the masked points (Lawson-Hanson style active set solved by projected coordinate descent).
 */
public final class LinearFitter
{
    private LinearFitter()
    {
    }

    /**
     * Fits the concentrations of the compounds of the profile ({@link ConcentrationSolver}) over the regions and
     * stores them in it; compounds with locked concentrations keep them.
     *
     * @param regions the fit regions; null for the whole spectrum
     */
    public static void fit(Set<ClusterKey> keys, Spectrum spectrum, CompoundFitter.Options options, MetaProfile profile,
        RegionSource regions)
    {
        SortedMap<AlignmentSettings, Set<AlignmentSpec>> compounds =
            new TreeMap<>(Comparator.comparing(AlignmentSettings::sortKey));
        for (ClusterKey key : keys)
        {
            AlignmentSettings settings = options.settings(key);
            if (settings != null && !profile.getAnnotations(key).isLocked())
                compounds.put(settings, CompoundClusters.specsOf(settings));
        }
        if (compounds.isEmpty())
            Log.info("no compound of the library to fit");
        else
            profile.setBest(ConcentrationSolver.solve(spectrum, profile, compounds, regions, options.state,
                options.progress));
    }

    /**
     * @param lines each compound's line at unit concentration, one value per point
     * @param target the values to match
     * @param mask the points compared
     * @return the scale of each line, each at least 0
     */
    public static double[] fit(double[][] lines, double[] target, boolean[] mask)
    {
        int n = lines.length;
        double[][] a = new double[n][n];
        double[] b = new double[n];
        // Normal equations over masked points: a = L^T L, b = L^T target; lines and mask must
        // cover the target's length.
        for (int i = 0; i < target.length; i++)
        {
            if (!mask[i]) continue;
            for (int j = 0; j < n; j++)
            {
                b[j] += lines[j][i] * target[i];
                for (int k = 0; k < n; k++)
                    a[j][k] += lines[j][i] * lines[k][i];
            }
        }
        double[] x = new double[n];
        for (int sweep = 0; sweep < 10000; sweep++)
        {
            double change = 0, size = 0;
            for (int j = 0; j < n; j++)
            {
                // A line zero on every masked point keeps scale 0.
                if (a[j][j] <= 0) continue;
                double r = b[j];
                for (int k = 0; k < n; k++)
                    r -= a[j][k] * x[k];
                // Exact coordinate step, clamped at 0. Example: line [1, 2], target [2, 4] gives a
                // = 5, b = 10, x = 2 in one sweep.
                double next = Math.max(0, x[j] + r / a[j][j]);
                change = Math.max(change, Math.abs(next - x[j]));
                size = Math.max(size, Math.abs(next));
                x[j] = next;
            }
            // Stops when the largest step is at most 1e-12 of the largest scale; the 1e-300 floor
            // lets an all-zero result stop.
            if (change <= 1e-12 * Math.max(size, 1e-300)) break;
        }
        return x;
    }
}
