package bratenia.ccma.profiler.actions.fitting.linear;

import bratenia.utils.range.Range;

/**
 * A ppm region of the linear concentration fit and the weight the fit gives its residual, written as
 * {@code lower-upper:weight}.
 */
public final class RegionWeight
{
	private final Range region;
	private final double weight;

	public RegionWeight(Range region, double weight)
	{
		this.region = region;
		this.weight = weight;
	}

	public Range getRegion()
	{
		return region;
	}

	public double getWeight()
	{
		return weight;
	}

	@Override
	public String toString()
	{
		// For example, region 0.5 to 1.2 with weight 2.0 gives "0.5-1.2:2.0".
		return region.lower() + "-" + region.upper() + ":" + weight;
	}
}
