package bratenia.ccma.profiler.tools.operations;

import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.range.Range;

import java.util.List;

/**
 * A location filter of the compound table by a ppm region: it keeps the compounds with a cluster in the
 * region (or, inverted, those without). A filter either replaces the filters before it or adds to them; the
 * table shows the compounds any of the filters in force keeps.
 */
public final class RegionFilter
{
	private final BatchContext host;
	private final Range region;
	private final boolean inside;
	private final boolean add;

	/** A filter replacing those before it. */
	public RegionFilter(BatchContext host, Range region, boolean inside)
	{
		this(host, region, inside, false);
	}

	/**
	 * @param region the region in ppm
	 * @param inside true to keep the compounds with a cluster in the region, false to keep the others
	 * @param add true to add to the filters before this one, false to replace them
	 */
	public RegionFilter(BatchContext host, Range region, boolean inside, boolean add)
	{
		this.host = host;
		this.region = region;
		this.inside = inside;
		this.add = add;
	}

	/** @return true if this filter keeps the compound */
	public boolean accepts(ClusterKey key)
	{
		// A filter without a region keeps every compound.
		return region == null || host.getMetadata().inRegion(key, region) == inside;
	}

	/**
	 * @param filters the filters in the order they were made
	 * @return true if the compound is kept by one of the filters in force (all are kept without filters)
	 */
	public static boolean accepts(List<RegionFilter> filters, ClusterKey key)
	{
		// Filters from the last replacing one onward are in force. For example, A (adds), B
		// (replaces), C (adds) leaves B and C. If none replaces, all are in force.
		int start = 0;
		for (int i = 0; i < filters.size(); i++)
		{
			if (!filters.get(i).add)
				start = i;
		}
		// A compound passes if any filter in force keeps it.
		return filters.isEmpty() || filters.subList(start, filters.size()).stream().anyMatch(f -> f.accepts(key));
	}
}
