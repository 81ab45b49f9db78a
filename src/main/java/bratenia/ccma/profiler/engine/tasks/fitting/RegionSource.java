package bratenia.ccma.profiler.engine.tasks.fitting;

import bratenia.utils.range.Range;

import java.util.Collection;

/**
 * The ppm regions a fit uses: the included regions, less the excluded ones.
 */
public final class RegionSource
{
    private final Range[] included;
    private final Range[] excluded;

    public RegionSource(Collection<Range> included, Collection<Range> excluded)
    {
        this.included = included.toArray(new Range[0]);
        this.excluded = excluded.toArray(new Range[0]);
    }

    public Range[] getIncludedRanges()
    {
        return included.clone();
    }

    public Range[] getExcludedRanges()
    {
        return excluded.clone();
    }
}
