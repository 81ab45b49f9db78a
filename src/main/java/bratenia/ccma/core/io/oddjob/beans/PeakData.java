package bratenia.ccma.core.io.oddjob.beans;

/**
 * One peak of a compound file's cluster: centre (ppm), amplitude (relative) and line width (Hz).
 */
public class PeakData
{
	/**
	 * All three values stay 0 until set.
	 */
	private double centerPpm;
	private double amplitudeSi;
	private double widthSw;

	/**
	 * The setters trim the element text and parse it; a malformed number throws
	 * NumberFormatException.
	 */
	public void setCenterPpm(String text)
	{
		centerPpm = Double.parseDouble(text.trim());
	}

	public void setAmplitudeSi(String text)
	{
		amplitudeSi = Double.parseDouble(text.trim());
	}

	public void setWidthSw(String text)
	{
		widthSw = Double.parseDouble(text.trim());
	}

	public double getCenterPpm()
	{
		return centerPpm;
	}

	public double getAmplitudeSi()
	{
		return amplitudeSi;
	}

	public double getWidthSw()
	{
		return widthSw;
	}
}
