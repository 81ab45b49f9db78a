package bratenia.utils.ranges;

import bratenia.utils.range.Range;

/**
 * Joins value ranges.
 */
public final class Overlap
{
    private Overlap()
    {
    }

    /** The range spanning both given ranges: from the lower of their minima to the higher of their maxima. */
    public static Range between(Range a, Range b)
    {
        // Unlike intersect, gives a range even for disjoint ranges, gap included.
        return a.union(b);
    }
}
