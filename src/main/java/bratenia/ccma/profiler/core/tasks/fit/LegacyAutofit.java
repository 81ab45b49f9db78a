package bratenia.ccma.profiler.core.tasks.fit;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.engine.tasks.fitting.CompoundFitter;

/**
 * The legacy autofit of the selected compounds, as the batch legacy autofit does it
 * ({@link CompoundFitter#fit(java.util.Set, bratenia.ccma.core.data.spectrum.Spectrum, CompoundFitter.Options,
 * bratenia.ccma.annotation.MetaProfile)}): each cluster is snapped to the spectrum from the profile's shifts, then the
 * compounds' concentrations are fitted; locked concentrations are kept.
 */
public final class LegacyAutofit
{
    private LegacyAutofit()
    {
    }

    public static ProfileEdit create(BatchContext host)
    {
        return new ProfileEdit(host, "Autofit", (spectrum, profile) ->
        {
            var all = CompoundFitter.bind(spectrum, profile, host.getMetadata().getLookup(),
                host.getMetadata().getSelectedKeys());
            // An empty binding means no selected compound is in the library. The exception makes
            // ProfileEdit mark the task cancelled.
            if (all.isEmpty())
                throw new IllegalStateException("no compound to fit");
            // The bound compounds are the only option set here; every other option is null.
            CompoundFitter.fit(all.keySet(), spectrum,
                new CompoundFitter.Options(null, null, all, null, null, null, null, null), profile);
        });
    }
}
