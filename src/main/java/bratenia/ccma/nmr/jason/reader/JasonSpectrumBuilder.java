/*
 * Lets the shared SpectrumBuilder.build read .jjh5 files by checking the path with
 * JasonSpectrumReader.isSupportedFile and opening it there; a null result makes build throw
 * IOException.
 */
package bratenia.ccma.nmr.jason.reader;

import bratenia.ccma.nmr.fid.conversion.source.AbstractSpectrum;
import bratenia.ccma.nmr.fid.conversion.source.SpectrumBuilder;

import java.nio.file.Path;

/**
 * Reads JASON HDF5 spectra (.jjh5).
 */
final class JasonSpectrumBuilder extends SpectrumBuilder
{
    @Override
    public boolean accepts(Path path)
    {
        return JasonSpectrumReader.isSupportedFile(path);
    }

    @Override
    protected AbstractSpectrum open(Path path)
    {
        return JasonSpectrumReader.open(path);
    }
}
