package bratenia.ccma.core.model.spectrum;

import bratenia.utils.math.ComplexValue;

/**
 * Converts FID points to the form a spectrum keeps them in.
 */
public final class Converter
{
    private Converter()
    {
    }

    /** A copy of the FID for the spectrum to own. */
    public static ComplexValue[] fromFid(ComplexValue[] fid)
    {
        // The copy is shallow: a new array, sharing the ComplexValue elements.
        return fid.clone();
    }
}
