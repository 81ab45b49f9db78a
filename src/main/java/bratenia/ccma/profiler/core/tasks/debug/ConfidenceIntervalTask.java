/*
 * Computes the residual, the spectrum minus the whole profile's sum line, once. For each selected
 * compound it then renders the line at unit concentration and, over the points of its cluster
 * regions, accumulates the squared residual and the squared line. The half width is 1.96 times
 * sqrt(rr / (n - 1) / ss), and every result is appended to one status-line string.
 */
package bratenia.ccma.profiler.core.tasks.debug;

import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ConcentrationFit;
import bratenia.ccma.profiler.model.SumLine;
import bratenia.utils.checks.Checks;
import bratenia.utils.range.Range;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Shows the 95% confidence interval of each selected compound's concentration in the status line: the
 * concentration plus or minus 1.96 standard errors of its least-squares scale, the error variance taken from
 * the residual over the compound's regions.
 */
public final class ConfidenceIntervalTask extends BackgroundTask
{
    private final BatchContext host;

    public ConfidenceIntervalTask(BatchContext host)
    {
        super(false, false);
        this.host = host;
    }

    @Override
    public void run()
    {
        var spectrum = host.getMetadata().getSpectrum();
        var profile = host.getMetadata().getMetaProfile();
        if (spectrum == null || profile == null)
            throw new IllegalStateException("no spectrum is open");
        StringBuilder text = new StringBuilder();
        double[] residual = SumLine.subtract(spectrum.getData(),
            SumLine.compute(spectrum, profile, host.getMetadata().getLookup()));
        for (AlignmentSettings settings : ConcentrationFit
            .bindSelected(host, spectrum, profile).values())
        {
            double c = profile.getState(settings.getKey()).getValue();
            // Rendering at 1.0 gives the per-unit shape, so ss is the denominator of the scale's
            // variance.
            double[] line = ProfileHelpers.render(settings, spectrum, -1, 1.0);
            double rr = 0, ss = 0;
            int n = 0;
            for (int k = 0; k < settings.getClusterCount(); k++)
            {
                Range r = settings.getRegion(k, false);
                // The upper ppm bound maps to the lower point index, so a runs from the region's
                // upper edge to b at its lower edge, both clamped to the array.
                int a = Math.max(0, (int) spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, r.upper()));
                int b = Math.min(line.length - 1, (int) spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, r.lower()));
                for (int i = a; i <= b; i++, n++)
                {
                    rr += residual[i] * residual[i];
                    ss += line[i] * line[i];
                }
            }
            // With fewer than two points or an all-zero line the half width is NaN and prints as
            // NaN. For example, rr = 0.5, n = 51 and ss = 100 give 1.96 * sqrt(0.0001) = 0.0196.
            double half = n > 1 && ss > 0 ? 1.96 * Math.sqrt(rr / (n - 1) / ss) : Double.NaN;
            text.append(String.format("%s: %.4g \u00b1 %.2g mM  ", settings.getName(), c, half));
        }
        // trim drops the two trailing spaces left by the last entry.
        Checks.runLater(() -> host.getStatusDisplay().setText(text.toString().trim()));
    }
}
