package bratenia.ccma.core.analysis.model.peaks;

/**
 * One Lorentzian peak found or fitted in a spectrum: height (data units), position and full width at half
 * height (points).
 */
public final class Peak
{
    public final double height;
    public final double position;
    public final double width;

    /**
     * Peaks are made only through create and never change afterwards.
     */
    private Peak(double height, double position, double width)
    {
        this.height = height;
        this.position = position;
        this.width = width;
    }

    public static Peak create(double height, double position, double width)
    {
        return new Peak(height, position, width);
    }

    /** @return the area under the Lorentzian: pi/2 times height times width */
    public double area()
    {
        // Example: height 2 and width 3 give an area of 3π ≈ 9.42 (data units × points).
        return Math.PI / 2 * height * width;
    }

    @Override
    public String toString()
    {
        return String.format("[Peak h=%.4g at %.3f w=%.3f]", height, position, width);
    }
}
