package bratenia.ccma.core.views.simulation.peaks;

/**
 * One Lorentzian peak to render: its height, its centre and its full width at half height, centre and
 * width in points of the spectrum it is rendered into.
 */
public final class SimulatedPeak
{
	private final double height;
	private final double center;
	private final double width;

	private SimulatedPeak(double height, double center, double width)
	{
		this.height = height;
		this.center = center;
		this.width = width;
	}

	public static SimulatedPeak create(double height, double center, double width)
	{
		return new SimulatedPeak(height, center, width);
	}

	/**
	 * @param x a position in points
	 * @return the absorptive (real) value of the peak there
	 */
	double absorption(double x)
	{
		double half = width / 2.0;
		double d = x - center;
		// At the centre this gives the height, at half a width away half of it: width 4, x =
		// centre + 2 gives height * 4 / 8.
		return height * half * half / (d * d + half * half);
	}

	/**
	 * @param x a position in points
	 * @return the dispersive (imaginary) value of the peak there
	 */
	double dispersion(double x)
	{
		double half = width / 2.0;
		double d = x - center;
		// Zero at the centre and ±height/2 at half a width away; a width of 0 makes the centre
		// 0/0, NaN.
		return height * half * d / (d * d + half * half);
	}
}
