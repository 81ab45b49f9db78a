package bratenia.ccma.core.model.spectra;

/**
 * The acquisition parameters that place a spectrum's points on the frequency axis: spectrometer frequency
 * (MHz), sweep width (Hz), acquisition time (s), point count, and the ppm at the centre and at the reference.
 */
public final class SpectrumHeader
{
	private final double frequency;
	private final double sweepWidth;
	private final double acquisitionTime;
	/**
	 * Held as a double like the other parameters; a caller indexing with it must convert it.
	 */
	private final double pointCount;
	private final double center;
	private final double reference;

	/**
	 * No value is checked; zero or negative widths and counts are kept, so a caller dividing by
	 * them gets infinity or NaN.
	 */
	public SpectrumHeader(double frequency, double sweepWidth, double acquisitionTime, double pointCount,
		double center, double reference)
	{
		this.frequency = frequency;
		this.sweepWidth = sweepWidth;
		this.acquisitionTime = acquisitionTime;
		this.pointCount = pointCount;
		this.center = center;
		this.reference = reference;
	}

	public double getFrequency()
	{
		return frequency;
	}

	public double getSweepWidth()
	{
		return sweepWidth;
	}

	public double getAcquisitionTime()
	{
		return acquisitionTime;
	}

	public double getPointCount()
	{
		return pointCount;
	}

	public double getCenter()
	{
		return center;
	}

	public double getReference()
	{
		return reference;
	}
}
