package bratenia.ccma.profiler.model;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.views.simulation.peaks.PeakSpectrumSimulator;
import bratenia.ccma.core.views.simulation.peaks.SimulatedPeak;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.core.quantity.Area;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Profiler's sum line: the library peaks of the profiled compounds, at their concentrations and with
 * their clusters' shifts, rendered on the spectrum's points; and the subtraction line, the spectrum less the
 * sum line.
 */
public final class SumLine
{
	private final double[] values;

	/** @param values the sum line, one value per spectrum point */
	public SumLine(double[] values)
	{
		this.values = values;
	}

	public double[] values()
	{
		return values;
	}

	/**
	 * @param points a range of spectrum points
	 * @return the area of the line over those points, undefined if none of them is in the spectrum
	 */
	public Area area(Range points)
	{
		// The range is rounded inward and clipped to the line. For example, 2.3 to 5.7 sums points
		// 3, 4 and 5.
		int from = (int) Math.max(0, Math.ceil(points.lower()));
		int to = (int) Math.min(values.length - 1, Math.floor(points.upper()));
		double area = 0;
		for (int i = from; i <= to; i++)
		{
			area += values[i];
		}
		// The area is undefined when the range misses the line or lies between two neighbouring
		// points.
		return from > to ? Area.UNDEFINED : new Area(area);
	}

	/**
	 * @param spectrum the spectrum giving the points and scales
	 * @param profile the profile giving concentrations (mmol/L) and cluster shifts (ppm)
	 * @param lookup finds the compounds' library peaks; compounds missing from the library are skipped
	 * @return the sum line, one value per spectrum point
	 */
	public static double[] compute(Spectrum spectrum, MetaProfile profile, Lookup lookup)
	{
		return compute(spectrum, profile, lookup, profile.activeKeys());
	}

	/**
	 * @param keys the compounds whose lines are summed
	 * @return the sum of the lines of the given compounds of the profile
	 * @see #compute(Spectrum, MetaProfile, Lookup)
	 */
	public static double[] compute(Spectrum spectrum, MetaProfile profile, Lookup lookup, Collection<ClusterKey> keys)
	{
		List<SimulatedPeak> peaks = new ArrayList<>();
		for (ClusterKey key : keys)
		{
			AlignmentSettings settings = lookup.getSettings(key);
			double concentration = profile.getState(key).getValue();
			// The negated test also skips NaN concentrations, along with zero and negative ones.
			if (settings == null || !(concentration > 0))
			{
				continue;
			}
			for (int cluster = 0; cluster < settings.getClusterCount(); cluster++)
			{
				double shift = profile.getShift(new AlignmentSpec(key, cluster)).getValue();
				for (int peak = 0; peak < settings.getPeakCount(cluster); peak++)
				{
					// The library centre plus the cluster's shift, both in ppm.
					double ppm = settings.getPeakCenter(cluster, peak) + shift;
					// The amplitude scales with concentration and spectrum scale. The centre is
					// converted to points, and the width is divided by the point spacing to give
					// points.
					peaks.add(SimulatedPeak.create(
						settings.getPeakAmplitude(cluster, peak) * concentration * spectrum.getScale(),
						spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, ppm),
						settings.getPeakWidth(cluster, peak) / spectrum.getPointSpacing()));
				}
			}
		}
		double[] sum = new double[spectrum.size()];
		// The peaks are rendered into the one-row array, which starts at zero.
		new PeakSpectrumSimulator(peaks.toArray(new SimulatedPeak[0])).render(false, new double[][] {sum});
		return sum;
	}

	/**
	 * @param spectrum the spectrum's real points
	 * @param sum the sum line
	 * @return the subtraction line, spectrum less sum line
	 */
	public static double[] subtract(double[] spectrum, double[] sum)
	{
		// sum must be at least as long as spectrum.
		double[] result = new double[spectrum.length];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = spectrum[i] - sum[i];
		}
		return result;
	}
}
