package bratenia.ccma.nmr.fid.conversion.source;

import bratenia.ccma.core.data.spectrum.Spectrum;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads the spectrum files of one format.
 */
public abstract class SpectrumBuilder
{
    /** Whether the path is an existing file of this format. */
    public abstract boolean accepts(Path path);

    /** The file's contents, or null when it cannot be read. */
    protected abstract AbstractSpectrum open(Path path);

    /** @throws IOException when the path is not a readable file of this format */
    public final Spectrum build(Path path) throws IOException
    {
        // Checked first, so open only ever sees paths this format accepts.
        if (!accepts(path))
            throw new IOException("not a file of this format: " + path);
        AbstractSpectrum source = open(path);
        // open returns null rather than throwing, so the failure becomes an IOException here.
        if (source == null)
            throw new IOException("cannot read " + path);
        // Missing FID, frequency or sweep width also surface as IOException from here.
        return source.toSpectrum();
    }
}
