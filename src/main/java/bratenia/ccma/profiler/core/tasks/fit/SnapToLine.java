package bratenia.ccma.profiler.core.tasks.fit;

import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.engine.tasks.fitting.CompoundFitter;

/**
 * Snaps the clusters of the selected compounds to the spectrum (sum line) or to the subtraction line, the
 * spectrum less the other profiled compounds: each cluster is moved within its transform window to where its
 * line best matches that line.
 */
public final class SnapToLine
{
    private SnapToLine()
    {
    }

    /** @param subtraction true to snap to the subtraction line */
    public static ProfileEdit create(BatchContext host, boolean subtraction)
    {
        return new ProfileEdit(host, "Snap", (spectrum, profile) ->
        {
            var settings = CompoundFitter.bind(spectrum, profile, host.getMetadata().getLookup(),
                host.getMetadata().getSelectedKeys());
            // An empty binding means no selected compound is in the library, and the exception
            // cancels the edit.
            if (settings.isEmpty())
                throw new IllegalStateException("no compound to snap");
            // Each compound is snapped separately against the same profile, in the binding's
            // iteration order.
            for (AlignmentSettings compound : settings.values())
                CompoundFitter.snap(spectrum, profile, host.getMetadata().getLookup(), compound, subtraction);
        });
    }
}
