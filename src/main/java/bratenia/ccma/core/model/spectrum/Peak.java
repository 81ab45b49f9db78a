package bratenia.ccma.core.model.spectrum;

/**
 * A peak found in a spectrum, at a position in ppm.
 */
public final class Peak
{
    /**
     * No range check; any double, NaN included, is kept.
     */
    private final double position;

    public Peak(double position)
    {
        this.position = position;
    }

    /** The position in ppm. */
    public double getPosition()
    {
        return position;
    }
}
