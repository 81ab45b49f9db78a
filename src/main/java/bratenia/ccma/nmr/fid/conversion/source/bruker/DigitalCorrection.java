package bratenia.ccma.nmr.fid.conversion.source.bruker;

import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.Fft;
import bratenia.utils.math.VectorMath;

/**
 * Removes the group delay of Bruker's digital filter from an FID: the FID is shifted back in time by the group
 * delay (GRPDLY, in points) through a linear phase in the frequency domain.
 */
public final class DigitalCorrection
{
    private DigitalCorrection()
    {
    }

    /**
     * Corrects the FID in place; its length must be a power of two.
     *
     * @return true if corrected; false when the filter is off (DIGMOD 0) or the group delay is not given
     */
    public static boolean apply(ComplexValue[] fid, Double acquisitionMode, Double digitalModifier, Double digitalMode,
        Double groupDelay, Double decimation, Double dspFirmwareVersion)
    {
        // A null modifier counts as the filter being on. NaN or non-positive delays fail
        // !(groupDelay > 0), and a non-power-of-two length leaves the FID untouched.
        if ((digitalModifier != null && digitalModifier == 0) || groupDelay == null || !(groupDelay > 0)
            || !VectorMath.isPowerOfTwo(fid.length))
            return false;
        int n = fid.length;
        Fft.forward(fid);
        for (int k = 0; k < n; k++)
        {
            // Indices from n/2 up map to the negative frequencies k - n, so the phase is linear
            // around zero. For example, with n = 8, k = 5 uses -3.
            double angle = 2 * Math.PI * (k < n / 2 ? k : k - n) * groupDelay / n;
            fid[k] = fid[k].multiply(new ComplexValue(Math.cos(angle), Math.sin(angle)));
        }
        Fft.inverse(fid);
        return true;
    }
}
