package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;
import bratenia.ccma.profiler.engine.tasks.edits.PhEstimator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Proposes the sample's pH from the profiled pH-dependent clusters ({@link PhEstimator}), rounded to two
 * decimals, and sets it on the spectrum; the shifts of the pH-dependent clusters change so that every cluster
 * stays where it was. One undoable edit.
 */
public final class ProposePhTask extends ProfileEdit
{
    public ProposePhTask(BatchContext host)
    {
        super(host, "Propose pH", (spectrum, profile) -> propose(spectrum, profile, host.getMetadata().getLookup()));
    }

    /**
     * Sets the pH proposed from the profile's pH-dependent clusters on the spectrum, and moves their shifts.
     *
     * @throws IllegalStateException if no profiled cluster depends on pH
     */
    public static void propose(Spectrum spectrum, MetaProfile profile, Lookup lookup)
    {
        Map<ClusterKey, AlignmentSettings> settings = new HashMap<>();
        Set<AlignmentSpec> clusters = new HashSet<>();
        for (ClusterKey key : profile.activeKeys())
        {
            AlignmentSettings s = lookup.getSettings(key);
            // Only compounds whose settings have a pH indicator take part.
            if (s != null && s.getPhIndicator() != null)
            {
                settings.put(key, s);
                s.forEachIndex(i -> clusters.add(s.getSpec(i)));
            }
        }
        // The estimate is rounded to two decimals; for example, 7.236 becomes 7.24.
        double ph = Math.round(PhEstimator.estimate(clusters, settings, spectrum, profile) * 100.0) / 100.0;
        // The old pH must be read before it is replaced, because the shifts are corrected against
        // it.
        double before = spectrum.getPh().getValue();
        spectrum.setPh(new PHValue(ph));
        for (AlignmentSpec spec : clusters)
        {
            AlignmentSettings s = settings.get(spec.getClusterKey());
            ChemicalShift shift = profile.getShift(spec);
            // The shift plus the pH offset stays constant, so the cluster does not move; for
            // example, shift 0.01 with offsets 0.03 (old) and 0.05 (new) gives -0.01.
            profile.setShift(spec, ChemicalShift.create(shift.getValue() + s.phOffset(before) - s.phOffset(ph),
                shift.isAutomatic(), shift.isLocked()));
        }
    }
}
