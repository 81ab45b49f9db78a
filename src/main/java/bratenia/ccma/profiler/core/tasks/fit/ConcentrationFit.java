package bratenia.ccma.profiler.core.tasks.fit;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.engine.tasks.fitting.CompoundFitter;

import java.util.Map;

/**
 * Fits the concentrations of the selected compounds ({@link CompoundFitter}): the full fit first snaps each
 * compound's clusters to the spectrum less the other profiled compounds; the quick fit keeps the shifts.
 */
public final class ConcentrationFit
{
    private ConcentrationFit()
    {
    }

    public static ProfileEdit create(BatchContext host)
    {
        // The lookup and the selection are read when the edit runs, not when it is created, so it
        // fits what is selected at that moment.
        return new ProfileEdit(host, "Fit Concentrations", (spectrum, profile) ->
            CompoundFitter.fit(spectrum, profile, host.getMetadata().getLookup(), host.getMetadata().getSelectedKeys(), true));
    }

    /**
     * Passing false keeps the current shifts, so only the concentrations are fitted.
     */
    public static ProfileEdit createQuick(BatchContext host)
    {
        return new ProfileEdit(host, "Quick Fit Concentrations", (spectrum, profile) ->
            CompoundFitter.fit(spectrum, profile, host.getMetadata().getLookup(), host.getMetadata().getSelectedKeys(), false));
    }

    /** @return the selected compounds found in the library, bound to the spectrum and profile */
    public static Map<ClusterKey, AlignmentSettings> bindSelected(BatchContext host, Spectrum spectrum,
        MetaProfile profile)
    {
        // Selected keys that are not in the library are left out of the map.
        return CompoundFitter.bind(spectrum, profile, host.getMetadata().getLookup(), host.getMetadata().getSelectedKeys());
    }
}
