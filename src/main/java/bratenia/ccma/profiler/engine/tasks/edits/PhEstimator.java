package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.PHValue;

import java.util.Map;
import java.util.Set;

/**
 * Estimates a sample's pH from the profiled positions of its pH-dependent clusters: the pH at which the
 * library positions (without shifts) best match them in the least-squares sense.
 */
public final class PhEstimator
{
    /**
     * The pH grid step: a range one unit wide is tried at about 1001 values.
     */
    private static final double STEP = 0.001;

    private PhEstimator()
    {
    }

    /**
     * @param clusters the clusters to use; those not following pH are ignored
     * @param settings the compounds' library settings
     * @param spectrum the spectrum, its pH the one the profile's shifts were made at
     * @param profile the profile holding the clusters' shifts
     * @return the estimated pH
     * @throws IllegalStateException if no cluster follows pH
     */
    public static double estimate(Set<AlignmentSpec> clusters, Map<ClusterKey, AlignmentSettings> settings,
        Spectrum spectrum, MetaProfile profile)
    {
        // Shifts are measured from the library positions at the spectrum's current pH. So at a
        // trial pH the expected shift is phOffset(ph) - phOffset(now): offsets of 0.10 at now and
        // 0.13 at ph with a shift of 0.03 give zero error.
        double now = spectrum.getPh().getValue(), best = Double.NaN, bestError = Double.POSITIVE_INFINITY;
        for (double ph = PHValue.RANGE.lower(); ph <= PHValue.RANGE.upper(); ph += STEP)
        {
            double error = 0;
            for (AlignmentSpec spec : clusters)
            {
                AlignmentSettings s = settings.get(spec.getClusterKey());
                // Clusters of compounds missing from the settings, or without a pH indicator, add
                // no error.
                if (s == null || s.getPhIndicator() == null)
                    continue;
                double shift = profile.getShift(spec).getValue();
                double d = s.phOffset(ph) - s.phOffset(now) - shift;
                error += d * d;
            }
            // The strict comparison keeps the lowest pH among equal errors, and NaN errors are
            // never chosen.
            if (error < bestError && !Double.isNaN(error))
            {
                bestError = error;
                best = ph;
            }
        }
        // This check runs after the scan; with no qualifying cluster, every error would be 0 and
        // the lowest pH would win.
        if (clusters.stream().noneMatch(c -> settings.get(c.getClusterKey()) != null
            && settings.get(c.getClusterKey()).getPhIndicator() != null))
            throw new IllegalStateException("no profiled cluster depends on pH");
        return best;
    }

    /**
     * Estimates the pH from two clusters of one compound, at the shifts the compound is bound to.
     *
     * @param settings the compound, bound to the spectrum and the profile's shifts
     */
    public static double fromPair(Spectrum spectrum, AlignmentSettings settings, int first, int second)
    {
        // A fresh profile holds only these two clusters' shifts, so no other shift enters the
        // estimate.
        MetaProfile profile = new MetaProfile();
        for (int cluster : new int[] {first, second})
            profile.setShift(settings.getSpec(cluster), settings.getShift(cluster));
        return estimate(Set.of(settings.getSpec(first), settings.getSpec(second)), Map.of(settings.getKey(), settings),
            spectrum, profile);
    }
}
