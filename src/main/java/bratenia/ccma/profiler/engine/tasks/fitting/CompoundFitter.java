package bratenia.ccma.profiler.engine.tasks.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.analysis.CompoundClusters;
import bratenia.ccma.core.analysis.PhaseShifter;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.ui.dialog.progress.Session;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.ccma.profiler.model.SumLine;
import bratenia.ccma.snap.Snapper;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Fits compounds of a profile to a spectrum: their concentrations by a non-negative least-squares fit
 * ({@link LinearFitter}) of their library lines, at their clusters' shifts, to the spectrum less the other
 * profiled compounds over the regions of their clusters, optionally after snapping their clusters
 * ({@link Snapper}). Compounds with locked concentrations keep them.
 */
public final class CompoundFitter
{
    /** What a compound fit works with: {@link PeakFitter.Options} and the spectrum of the reference profile. */
    public static final class Options extends PeakFitter.Options
    {
        final Spectrum referenceSpectrum;

        /**
         * @param referenceSpectrum the spectrum the reference profile's shifts were found on, whose pH they hold;
         *        null for the fitted spectrum's
         * @see PeakFitter.Options#Options
         */
        public Options(ProgressMonitor progress, Session.State state, Map<ClusterKey, AlignmentSettings> compounds,
            Range region, double[] baseline, MetaProfile working, MetaProfile reference, Spectrum referenceSpectrum)
        {
            super(progress, state, compounds, region, baseline, working, reference);
            this.referenceSpectrum = referenceSpectrum;
        }
    }

    private CompoundFitter()
    {
    }

    /**
     * The legacy autofit: snaps every cluster of the compounds, starting from the reference profile's shifts (moved
     * to the spectrum's pH) in the options' working profile, then fits their concentrations; shifts and
     * concentrations are stored in the profile.
     */
    public static void fit(Set<ClusterKey> keys, Spectrum spectrum, Options options, MetaProfile profile)
    {
        // Without a working profile, snaps go to a copy, so the profile's shifts change only for
        // the clusters copied back below.
        MetaProfile working = options.working != null ? options.working : new MetaProfile(profile);
        // Reference shifts move to this spectrum's pH only when their own spectrum is given;
        // otherwise they are used as they are.
        MetaProfile start = options.reference == null || options.referenceSpectrum == null ? options.reference
            : PhaseShifter.shift(options.referenceSpectrum, options.reference, spectrum.getPh().getValue(), 0.0);
        Set<AlignmentSpec> clusters = new TreeSet<>();
        for (ClusterKey key : keys)
        {
            AlignmentSettings settings = options.settings(key);
            if (settings != null)
                clusters.addAll(CompoundClusters.specsOf(settings));
        }
        // Without a start, the snap begins from the working profile's current shifts.
        if (start != null)
            clusters.forEach(spec -> working.setShift(spec, start.getShift(spec)));
        PeakFitter.fitAll(keys, clusters, spectrum, options, working);
        clusters.forEach(spec -> profile.setShift(spec, working.getShift(spec)));
        // Null regions fit concentrations over the whole spectrum, at the shifts just stored.
        LinearFitter.fit(keys, spectrum, options, profile, null);
    }

    /**
     * @param snap true to snap each compound's clusters before fitting
     * @throws IllegalStateException if none of the compounds can be fitted, or their regions hold no point
     */
    public static void fit(Spectrum spectrum, MetaProfile profile, Lookup lookup, Set<ClusterKey> keys, boolean snap)
    {
        Map<ClusterKey, AlignmentSettings> fitted = bind(spectrum, profile, lookup, keys);
        // Removing through the key set drops locked compounds from the map; when active, their
        // lines are then subtracted below at their stored concentrations.
        fitted.keySet().removeIf(key -> profile.getAnnotations(key).isLocked());
        if (fitted.isEmpty())
            throw new IllegalStateException("no compound to fit");
        if (snap)
            for (AlignmentSettings settings : fitted.values())
            {
                snap(spectrum, profile, lookup, settings, true);
                // Rebinding after the snap, so the lines rendered below are placed from the
                // profile as the snap left it.
                settings.setProfile(profile);
            }
        double[] target = others(spectrum, profile, lookup, fitted.keySet());
        boolean[] mask = new boolean[spectrum.size()];
        boolean any = false;
        double[][] lines = new double[fitted.size()][];
        int j = 0;
        for (AlignmentSettings settings : fitted.values())
        {
            for (int c = 0; c < settings.getClusterCount(); c++)
            {
                Range region = settings.getRegion(c, false);
                // Points run from the region's upper ppm bound to its lower; floor and ceil widen
                // the span to whole points, clipped to the spectrum.
                int a = (int) Math.max(0, Math.floor(spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, region.upper())));
                int b = (int) Math.min(mask.length - 1, Math.ceil(spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, region.lower())));
                for (int i = a; i <= b; i++)
                    any = mask[i] = true;
            }
            // Unit concentration, so each fitted scale is the concentration; lines follow the
            // map's order, which the loop storing results relies on.
            lines[j++] = ProfileHelpers.render(settings, spectrum, -1, 1.0);
        }
        if (!any)
            throw new IllegalStateException("no point of the spectrum lies in the compounds' regions");
        double[] concentrations = LinearFitter.fit(lines, target, mask);
        j = 0;
        for (ClusterKey key : fitted.keySet())
            profile.setState(key, Classification.of(concentrations[j++], true));
    }

    /** @return the library settings of the keys found in the library, bound to the spectrum and profile */
    public static Map<ClusterKey, AlignmentSettings> bind(Spectrum spectrum, MetaProfile profile, Lookup lookup,
        Set<ClusterKey> keys)
    {
        Map<ClusterKey, AlignmentSettings> bound = new LinkedHashMap<>();
        for (ClusterKey key : keys)
        {
            AlignmentSettings library = lookup.getSettings(key);
            if (library == null)
                continue;
            // A copy is bound, so the lookup's library settings stay unbound.
            AlignmentSettings settings = new AlignmentSettings(library);
            settings.setSpectrum(spectrum);
            settings.setProfile(profile);
            bound.put(key, settings);
        }
        return bound;
    }

    /** @return the spectrum's data less the lines of the profiled compounds other than the given ones */
    public static double[] others(Spectrum spectrum, MetaProfile profile, Lookup lookup, Set<ClusterKey> keys)
    {
        List<ClusterKey> rest = new ArrayList<>(profile.activeKeys());
        // Given keys that are not active change nothing.
        rest.removeAll(keys);
        return SumLine.subtract(spectrum.getData(), SumLine.compute(spectrum, profile, lookup, rest));
    }

    /**
     * Snaps a compound's clusters to the spectrum, or to the spectrum less the other profiled compounds.
     *
     * @param settings the compound, bound to the spectrum and profile
     */
    public static void snap(Spectrum spectrum, MetaProfile profile, Lookup lookup, AlignmentSettings settings,
        boolean subtraction)
    {
        // A copy, so replacing its data leaves the caller's spectrum object as it was.
        Spectrum target = new Spectrum(spectrum);
        if (subtraction)
            target.setData(others(spectrum, profile, lookup, Set.of(settings.getKey())));
        List<AlignmentSpec> clusters = new ArrayList<>();
        settings.forEachIndex(i -> clusters.add(settings.getSpec(i)));
        new Snapper(target, profile, settings, clusters).runConvolution();
    }
}
