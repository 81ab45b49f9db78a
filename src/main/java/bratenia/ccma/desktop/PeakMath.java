package bratenia.ccma.desktop;

import bratenia.utils.range.Range;

/**
 * Lorentzian peak shapes: value = height * w^2 / ((x - centre)^2 + w^2) with w the half width at half height.
 */
public final class PeakMath
{
    private PeakMath()
    {
    }

    /** The half width of a Lorentzian of the given height and centre passing through (x, value); NaN if none. */
    public static double halfWidth(double height, double center, int x, double value)
    {
        // Solves value = height * w² / (d² + w²) for w. Height 10, centre 0, x 3 and value 5 give
        // 3. A value above the height or below zero gives NaN.
        return Math.abs(x - center) * Math.sqrt(value / (height - value));
    }

    public static double peakValue(int x, double height, double center, double halfWidth)
    {
        return peakValueWidthSquared(x, height, center, halfWidth * halfWidth);
    }

    public static double peakValueWidthSquared(int x, double height, double center, double halfWidthSquared)
    {
        double d = x - center;
        return height * halfWidthSquared / (d * d + halfWidthSquared);
    }

    /** The range around the centre holding the given fraction of the peak's area. */
    public static Range peakRange(double center, double halfWidth, double fraction)
    {
        // The share of the area within ±d is (2/π) atan(d / w), solved for d: fraction 0.5 gives d
        // = halfWidth.
        double d = halfWidth * Math.tan(Math.PI * fraction / 2);
        return new Range(center - d, center + d);
    }
}
