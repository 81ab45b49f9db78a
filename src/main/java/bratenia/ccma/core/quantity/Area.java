package bratenia.ccma.core.quantity;

/**
 * An integrated area under a line of a spectrum, or undefined where there is nothing to integrate.
 */
public final class Area
{
	/** No area: no line, or an empty region. */
	public static final Area UNDEFINED = new Area(Double.NaN);

	private final double value;

	public Area(double value)
	{
		this.value = value;
	}

	public double value()
	{
		return value;
	}

	public boolean isUndefined()
	{
		// NaN never equals itself, so test undefined areas here, never by comparing values.
		return Double.isNaN(value);
	}
}
