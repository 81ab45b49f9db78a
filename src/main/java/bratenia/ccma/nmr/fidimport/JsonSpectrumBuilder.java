/*
 * Lets the shared SpectrumBuilder.build read .jjj files by checking the path with
 * JsonNmrFidSource.isSpectrumFile and opening it there; a null source makes build throw
 * IOException.
 */
package bratenia.ccma.nmr.fidimport;

import bratenia.ccma.nmr.fid.conversion.source.AbstractSpectrum;
import bratenia.ccma.nmr.fid.conversion.source.SpectrumBuilder;

import java.nio.file.Path;

/**
 * Reads JASON JSON spectra (.jjj).
 */
final class JsonSpectrumBuilder extends SpectrumBuilder
{
    @Override
    public boolean accepts(Path path)
    {
        return JsonNmrFidSource.isSpectrumFile(path);
    }

    @Override
    protected AbstractSpectrum open(Path path)
    {
        return JsonNmrFidSource.open(path);
    }
}
