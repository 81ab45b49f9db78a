package bratenia.ccma.core.signal.peaks.lineshape;

/**
 * A line given at the points of a spectrum, read at any point position by linear interpolation between its
 * neighbouring points; positions outside the line read its end values.
 */
public final class WidthModel
{
	private final double[] values;

	public WidthModel(double[] values)
	{
		this.values = values;
	}

	/** @return the line's value at the point position */
	public double evaluate(double position)
	{
		// Clamping makes positions outside the line read its end values.
		double x = Math.max(0, Math.min(values.length - 1, position));
		// Capped at length - 2 so i + 1 stays inside; a one-value line gives -1 and reads that
		// value. E.g. {1, 3} at 0.25 gives 1.5.
		int i = (int) Math.min(values.length - 2, Math.floor(x));
		return i < 0 ? values[0] : values[i] + (x - i) * (values[i + 1] - values[i]);
	}
}
