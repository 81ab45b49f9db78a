/*
 * Renders compounds from the shipped library into a zero spectrum at chosen concentrations, shifts
 * or pH, then checks that the fitting code recovers them within stated tolerances. render adds the
 * computed line of one compound, at the concentration and shifts in a given profile, point by
 * point into the spectrum's data. A spectrum can therefore hold several compounds, or have a line
 * taken away by rendering a negative concentration. The settings lookup is an instance field;
 * JUnit by default makes a new instance per test, so each test has its own lookup. The legacy
 * autofit test alone works on a full Profiler host, editing its spectrum in place.
 */
package bratenia.ccma.profiler.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.ClusterFitter;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.io.oddjob.beans.ClusterData;
import bratenia.ccma.core.io.oddjob.beans.CompoundData;
import bratenia.ccma.core.io.oddjob.beans.PeakData;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.ProfilerFixture;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.ccma.profiler.core.tasks.fit.LegacyAutofit;
import bratenia.ccma.profiler.engine.tasks.edits.PhEstimator;
import bratenia.ccma.profiler.engine.tasks.fitting.CompoundFitter;
import bratenia.ccma.snap.Snapper;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.checks.Checks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fits on spectra rendered from the shipped library at known concentrations, shifts and pH.
 */
class FittingTest
{
    /**
     * Source of the per-compound AlignmentSettings that both render and the fitters use.
     */
    private final Lookup lookup = new Lookup();

    /**
     * A spectrum of 16384 points whose data is set to zeros, so rendered lines are the only signal
     * in it.
     */
    private static Spectrum blank()
    {
        Spectrum s = new Spectrum(new SpectrumHeader(600, 7200, 2.27, 16384, 4.7, 0), FidUtils.fidFromSpectrum(new double[16384]));
        s.setData(new double[16384]);
        return s;
    }

    private ClusterKey key(String name)
    {
        return CompoundRegistry.getInstance().getClusterKey(name);
    }

    /** Adds the compound's line at the profile's concentration and shifts to the spectrum. */
    private void render(Spectrum s, MetaProfile truth, ClusterKey key)
    {
        // Wrapped in a new AlignmentSettings before being bound to this spectrum and profile.
        AlignmentSettings settings = new AlignmentSettings(lookup.getSettings(key));
        settings.setSpectrum(s);
        settings.setProfile(truth);
        // The rendered line must have the same length as the spectrum's data, since it is added
        // index by index.
        double[] line = ProfileHelpers.render(settings, s, -1, truth.getState(key).getValue());
        for (int i = 0; i < line.length; i++)
            s.getData()[i] += line[i];
    }

    @Test
    void concentrationFitGivesTheConcentrationsBack()
    {
        Spectrum s = blank();
        MetaProfile truth = new MetaProfile();
        truth.setState(key("L-Alanine"), Classification.of(2.5));
        truth.setState(key("L-Lactate"), Classification.of(0.8));
        render(s, truth, key("L-Alanine"));
        render(s, truth, key("L-Lactate"));
        MetaProfile profile = new MetaProfile();
        // Fit without snapping: two overlapping compounds must come back at 2.5 and 0.8 within
        // 1e-3.
        CompoundFitter.fit(s, profile, lookup, Set.of(key("L-Alanine"), key("L-Lactate")), false);
        assertEquals(2.5, profile.getState(key("L-Alanine")).getValue(), 1e-3);
        assertEquals(0.8, profile.getState(key("L-Lactate")).getValue(), 1e-3);
        // An empty set of compounds makes the fit throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> CompoundFitter.fit(s, profile, lookup, Set.of(), false));
    }

    /** Formate at 1 mM, its cluster moved by the given ppm. */
    private Spectrum formateShiftedBy(double ppm)
    {
        Spectrum s = blank();
        MetaProfile truth = new MetaProfile();
        ClusterKey formate = key("Formate");
        truth.setState(formate, Classification.of(1.0));
        // The shift applies to cluster 0, the compound's first cluster.
        truth.setShift(new AlignmentSpec(formate, 0), ChemicalShift.create(ppm));
        render(s, truth, formate);
        return s;
    }

    @Test
    void snappingFindsAKnownShift()
    {
        Spectrum s = formateShiftedBy(0.01);
        ClusterKey formate = key("Formate");
        MetaProfile profile = new MetaProfile();
        // With snapping enabled the fit must find the 0.01 shift within 0.0015 and the
        // concentration of 1.0 within 0.1.
        CompoundFitter.fit(s, profile, lookup, Set.of(formate), true);
        assertEquals(0.01, profile.getShift(new AlignmentSpec(formate, 0)).getValue(), 0.0015);
        assertEquals(1.0, profile.getState(formate).getValue(), 0.1);
    }

    @Test
    void snappingPrefersTheShapeOverATallerBroaderPeak()
    {
        Spectrum s = formateShiftedBy(0.01);
        ClusterKey formate = key("Formate");
        // a peak ten times as tall and four times as broad 0.02 ppm lower
        AlignmentSettings settings = new AlignmentSettings(lookup.getSettings(formate));
        settings.setSpectrum(s);
        // The distractor is centred 0.01 ppm below the unshifted peak, which is 0.02 ppm below
        // where formate was rendered at +0.01.
        double center = s.convert(RangeUnit.PPM, RangeUnit.PTS, settings.getPeakPosition(0, 0) - 0.01);
        // Half-width in points, twice the peak's width divided by the point spacing, so the
        // distractor is broader than formate's own peak.
        double half = 2 * settings.getPeakWidth(0, 0) / s.getPointSpacing();
        // Height is ten times the spectrum's value at the rendered formate peak, read at the
        // nearest point.
        double top = 10 * s.getData()[(int) Math.round(s.convert(RangeUnit.PPM, RangeUnit.PTS, settings.getPeakPosition(0, 0) + 0.01))];
        for (int i = 0; i < s.size(); i++)
            s.getData()[i] += top * half * half / ((i - center) * (i - center) + half * half);
        MetaProfile profile = new MetaProfile();
        CompoundFitter.fit(s, profile, lookup, Set.of(formate), true);
        // Snapping must still place formate at 0.01 rather than jumping to the taller, broader
        // peak.
        assertEquals(0.01, profile.getShift(new AlignmentSpec(formate, 0)).getValue(), 0.0015);
    }

    /** Four one-peak clusters 0.008 ppm apart, each region overlapping the next, listed as 0, 3, 2, 1. */
    @Test
    void clumpsJoinChainsOfOverlappingClustersAndKeepTheShifts()
    {
        CompoundData data = new CompoundData();
        data.setDisplayName("chain");
        // A fixed UUID so that the compound has a stable key.
        data.setUUID("00000000-0000-0000-0000-00000000c4a1");
        data.setLastSaveDateMs("1");
        data.setMagnetFrequencyMHz("600");
        for (int c = 0; c < 4; c++)
        {
            ClusterData cluster = new ClusterData();
            cluster.setLowerTransformBoundPpm("-0.01");
            cluster.setUpperTransformBoundPpm("0.01");
            PeakData peak = new PeakData();
            // Centres at 2.000, 2.008, 2.016 and 2.024 ppm; with ±0.01 transform bounds, clusters
            // 0 and 3 are 0.024 apart and are linked only through 1 and 2.
            peak.setCenterPpm(String.valueOf(2.0 + 0.008 * c));
            peak.setAmplitudeSi("1");
            peak.setWidthSw("1");
            cluster.addPeak(peak);
            data.addCluster(cluster);
        }
        AlignmentSettings settings = new AlignmentSettings(data);
        // A shift of 0.002 on cluster 0, created with flags that the assertions below expect to
        // show as locked and to keep its value through clump finding.
        settings.setShift(0, ChemicalShift.create(0.002, false, true));
        List<AlignmentSpec> specs = new ArrayList<>();
        // Given in the order 0, 3, 2, 1, so the chain has to be joined regardless of the order in
        // which clusters are listed.
        for (int c : new int[] { 0, 3, 2, 1 })
            specs.add(new AlignmentSpec(settings.getKey(), c));
        List<List<Integer>> clumps = new Snapper(blank(), new MetaProfile(), settings, specs).findClumps(settings);
        // All four clusters must fall in one clump; the clump list is printed if the assertion
        // fails.
        assertEquals(1, clumps.size(), clumps.toString());
        assertEquals(Set.of(0, 1, 2, 3), Set.copyOf(clumps.get(0)));
        assertTrue(settings.getShift(0).isLocked());
        assertEquals(0.002, settings.getShiftValue(0));
    }

    @Test
    void legacyAutofitSnapsAMovedClusterThenFitsIt(@TempDir Path dir) throws Exception
    {
        BatchContext host = ProfilerFixture.open(dir);
        try
        {
            // the sample with its lactate doubled and the lactate doublet moved by +0.0103 ppm
            Spectrum s = host.getMetadata().getSpectrum();
            ClusterKey lactate = key("L-Lactate");
            AlignmentSpec doublet = new AlignmentSpec(lactate, 0);
            MetaProfile change = new MetaProfile();
            // Rendering the negative of the current concentration takes lactate's existing line
            // out of the host's spectrum, which render edits in place.
            change.setState(lactate, Classification.of(-host.getMetadata().getMetaProfile().getState(lactate).getValue()));
            render(s, change, lactate);
            change.setState(lactate, Classification.of(3.0));
            change.setShift(doublet, ChemicalShift.create(0.0103));
            // Adds lactate back at 3.0 with its doublet moved by +0.0103 ppm.
            render(s, change, lactate);
            // The autofit acts on the selection, so only lactate is selected.
            Checks.run(() -> host.getMetadata().setSelectedKeys(List.of(lactate)));
            LegacyAutofit.create(host).run();
            MetaProfile profile = host.getMetadata().getMetaProfile();
            // The shift must come back within 0.001 ppm and the concentration within 0.05.
            assertEquals(0.0103, profile.getShift(doublet).getValue(), 0.001);
            assertEquals(3.0, profile.getState(lactate).getValue(), 0.05);
        }
        finally
        {
            ProfilerFixture.close(host);
        }
    }

    @Test
    void proposedPhIsThePhTheSpectrumWasRenderedAt()
    {
        Spectrum s = blank();
        s.setPh(new PHValue(3.5));
        ClusterKey formate = key("Formate");
        AlignmentSettings settings = lookup.getSettings(formate);
        // the profile made at pH 7 places formate where it is at pH 3.5
        MetaProfile profile = new MetaProfile();
        // The shift is the difference between formate's offsets at pH 3.5 and pH 7, so a spectrum
        // at pH 7 carrying this shift looks like one at pH 3.5.
        profile.setShift(new AlignmentSpec(formate, 0), ChemicalShift.create(settings.phOffset(3.5) - settings.phOffset(7)));
        s.setPh(new PHValue(7));
        Map<ClusterKey, AlignmentSettings> map = new HashMap<>(Map.of(formate, settings));
        // The estimator must propose 3.5 within 0.01 for this one cluster.
        assertEquals(3.5, PhEstimator.estimate(Set.of(new AlignmentSpec(formate, 0)), map, s, profile), 0.01);
        ClusterKey alanine = key("L-Alanine");
        map.put(alanine, lookup.getSettings(alanine));
        // For a cluster of alanine the estimator throws IllegalStateException.
        assertThrows(IllegalStateException.class,
            () -> PhEstimator.estimate(Set.of(new AlignmentSpec(alanine, 0)), map, s, profile));
    }

    @Test
    void clusterFitterFindsWidthAmplitudeAndOffset()
    {
        Spectrum s = blank();
        MetaProfile truth = new MetaProfile();
        ClusterKey formate = key("Formate");
        truth.setState(formate, Classification.of(3.0));
        truth.setShift(new AlignmentSpec(formate, 0), ChemicalShift.create(-0.002));
        render(s, truth, formate);
        AlignmentSettings settings = new AlignmentSettings(lookup.getSettings(formate));
        settings.setSpectrum(s);
        ClusterFitter fitter = new ClusterFitter();
        // The fit is run twice on the same fitter; only the second result is checked.
        fitter.fit(settings, 0, s, null, null);
        double[] fit = fitter.fit(settings, 0, s, null, null);
        // The first value should equal one divided by the point spacing, the second scaled by the
        // options' scale should give the rendered concentration 3.0, and the third should be the
        // 0.002 ppm offset converted to points, positive for the −0.002 shift.
        assertEquals(1.0 / s.getPointSpacing(), fit[0], 0.05);
        assertEquals(3.0, fit[1] * settings.getOptions().getScale(), 0.05);
        assertEquals(0.002 * s.span(RangeUnit.PPM, RangeUnit.PTS, 1.0), fit[2], 0.05);
        // A null spectrum makes the fit throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ClusterFitter().fit(settings, 0, null, null, null));
    }
}
