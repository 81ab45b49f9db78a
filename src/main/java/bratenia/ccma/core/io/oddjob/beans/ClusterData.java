package bratenia.ccma.core.io.oddjob.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * One cluster of a compound file: the window its transform may move it within (ppm) and its peaks.
 */
public class ClusterData
{
	/**
	 * Both bounds stay 0 if the file gives none.
	 */
	private double lowerTransformBoundPpm;
	private double upperTransformBoundPpm;
	private final List<PeakData> peaks = new ArrayList<>();

	/**
	 * The setters take the element text; it is trimmed, and a malformed number throws
	 * NumberFormatException.
	 */
	public void setLowerTransformBoundPpm(String text)
	{
		lowerTransformBoundPpm = Double.parseDouble(text.trim());
	}

	public void setUpperTransformBoundPpm(String text)
	{
		upperTransformBoundPpm = Double.parseDouble(text.trim());
	}

	public void addPeak(PeakData peak)
	{
		peaks.add(peak);
	}

	public double getLowerTransformBoundPpm()
	{
		return lowerTransformBoundPpm;
	}

	public double getUpperTransformBoundPpm()
	{
		return upperTransformBoundPpm;
	}

	public List<PeakData> getPeaks()
	{
		return peaks;
	}
}
