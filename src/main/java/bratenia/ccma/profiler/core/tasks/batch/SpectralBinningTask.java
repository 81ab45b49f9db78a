/*
 * Binds the selected compounds to the spectrum and main profile through CompoundFitter.bind and
 * renders each at its profiled concentration. It then sums the spectrum and every rendered line
 * into 0.04 ppm bins counted down from the spectrum's first point. Sum row 0 is the spectrum,
 * followed by one row per compound in the bound collection's order, matching the CSV header. The
 * result goes to a file named after the document with _bins.csv, and the status line reports it.
 */
package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.engine.tasks.fitting.CompoundFitter;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Spectral binning of the selected compounds: the spectrum and each selected compound's line (at its profiled
 * concentration and shifts) summed over 0.04 ppm bins, written as a CSV file beside the document.
 */
public final class SpectralBinningTask extends BackgroundTask
{
    private static final double BIN_PPM = 0.04;

    private final BatchContext host;

    public SpectralBinningTask(BatchContext host)
    {
        super(false, false);
        this.host = host;
    }

    @Override
    public void run()
    {
        Spectrum spectrum = host.getMetadata().getSpectrum();
        Path source = host.getMetadata().getSource();
        // A saved document is required because the output file name is derived from its source
        // path.
        if (spectrum == null || source == null)
            throw new IllegalStateException("no saved spectrum is open");
        var profile = host.getMetadata().getMetaProfile();
        Collection<AlignmentSettings> compounds = CompoundFitter.bind(spectrum, profile, host.getMetadata().getLookup(),
            host.getMetadata().getSelectedKeys()).values();
        // The bin count rounds up: a 10.01 ppm wide spectrum gives ceil(250.25) = 251 bins.
        int bins = (int) Math.ceil(spectrum.getWidthPpm() / BIN_PPM);
        double top = spectrum.ppmAt(0);
        double[][] sums = new double[compounds.size() + 1][bins];
        double[][] lines = new double[compounds.size() + 1][];
        lines[0] = spectrum.getData();
        int k = 1;
        StringBuilder csv = new StringBuilder("ppm,spectrum");
        for (AlignmentSettings c : compounds)
        {
            lines[k++] = ProfileHelpers.render(c, spectrum, -1, profile.getState(c.getKey()).getValue());
            csv.append(",\"").append(c.getName().replace("\"", "\"\"")).append('"');
        }
        // NaN samples are added as zero, so one gap does not turn a whole bin into NaN.
        for (int i = 0; i < spectrum.size(); i++)
        {
            // A point's bin is its ppm distance below the first point divided by 0.04 and
            // truncated: 0.10 ppm below gives 2.5, so bin 2. Points past the last bin are clamped
            // into it.
            int bin = Math.min(bins - 1, (int) ((top - spectrum.convert(RangeUnit.PTS, RangeUnit.PPM, i)) / BIN_PPM));
            for (int l = 0; l < lines.length; l++)
                sums[l][bin] += Double.isNaN(lines[l][i]) ? 0 : lines[l][i];
        }
        for (int b = 0; b < bins; b++)
        {
            // Each row is labelled with its bin's centre, half a bin below the bin's upper edge.
            csv.append('\n').append(top - (b + 0.5) * BIN_PPM);
            for (double[] sum : sums)
                csv.append(',').append(sum[b]);
        }
        // The last extension is stripped, so sample.cnx becomes sample_bins.csv in the same
        // folder.
        Path target = source.resolveSibling(source.getFileName().toString().replaceFirst("\\.[^.]*$", "") + "_bins.csv");
        try
        {
            Files.writeString(target, csv.append('\n'));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        Checks.runLater(() -> host.getStatusDisplay().setText("Spectral bins written to " + target));
    }
}
