package bratenia.ccma.profiler.core.tasks.fit;

import bratenia.ccma.cluster.ClusterFitter;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.engine.tasks.fitting.CompoundFitter;

/**
 * The legacy autofit of the selected compounds: each cluster's line width, height and position are fitted
 * to the spectrum ({@link ClusterFitter}); the clusters' shifts move by the fitted offsets and the compound's
 * concentration becomes the mean of its clusters' fitted concentrations.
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
            if (all.isEmpty())
                throw new IllegalStateException("no compound to fit");
            double pointsPerPpm = spectrum.span(RangeUnit.PPM, RangeUnit.PTS, 1.0);
            for (AlignmentSettings settings : all.values())
            {
                double sum = 0;
                int count = 0;
                for (int c = 0; c < settings.getClusterCount(); c++)
                {
                    double[] fit = new ClusterFitter().fit(settings, c, spectrum, null, null);
                    if (fit == null)
                        continue;
                    if (!settings.isLocked(c))
                        profile.setShift(settings.getSpec(c),
                            ChemicalShift.create(settings.getShiftValue(c) - fit[2] / pointsPerPpm, true));
                    sum += fit[1] * settings.getOptions().getScale();
                    count++;
                }
                if (count > 0 && !profile.getState(settings.getKey()).isLocked())
                    profile.setState(settings.getKey(), Classification.of(sum / count, true));
            }
        });
    }
}
