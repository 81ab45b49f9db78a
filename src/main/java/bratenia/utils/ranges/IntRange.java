package bratenia.utils.ranges;

import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An immutable closed interval [lower, upper] of integers, e.g. point indices of a spectrum; iterating it
 * gives each index in order.
 */
public final class IntRange implements Iterable<Integer>, Comparable<IntRange>
{
    private final int lower;
    private final int upper;

    public IntRange(int lower, int upper)
    {
        this.lower = lower;
        this.upper = upper;
    }

    public int lower()
    {
        return lower;
    }

    public int upper()
    {
        return upper;
    }

    /** The number of indices in the range. */
    public int length()
    {
        // Empty when lower is above upper; [3, 5] has 3 indices.
        return Math.max(0, upper - lower + 1);
    }

    public boolean contains(int index)
    {
        return index >= lower && index <= upper;
    }

    /** The common part of both ranges, or null when they do not overlap. */
    public IntRange intersect(IntRange other)
    {
        int lo = Math.max(lower, other.lower), hi = Math.min(upper, other.upper);
        // Sharing one index is enough: [1, 3] and [3, 5] give [3, 3].
        return lo <= hi ? new IntRange(lo, hi) : null;
    }

    public boolean overlaps(IntRange other)
    {
        // True when they share at least one index.
        return other.lower <= upper && lower <= other.upper;
    }

    /** The smallest range holding both ranges. */
    public IntRange union(IntRange other)
    {
        // Any gap is included: [1, 2] and [5, 6] give [1, 6].
        return new IntRange(Math.min(lower, other.lower), Math.max(upper, other.upper));
    }

    /** This range with the given amounts added to its ends. */
    public IntRange subRange(int toLower, int toUpper)
    {
        // The amounts are added, so [2, 8].subRange(1, -1) gives [3, 7].
        return new IntRange(lower + toLower, upper + toUpper);
    }

    /** Orders by lower end, then upper end. */
    @Override
    public int compareTo(IntRange other)
    {
        // Consistent with equals: gives 0 only for equal ends.
        return lower != other.lower ? Integer.compare(lower, other.lower) : Integer.compare(upper, other.upper);
    }

    public Range toRange()
    {
        return new Range(lower, upper);
    }

    /** The given ranges sorted, with overlapping or adjacent ones joined. */
    public static List<IntRange> merge(Collection<IntRange> ranges)
    {
        List<IntRange> sorted = new ArrayList<>(ranges);
        sorted.sort(Comparator.comparingInt(IntRange::lower));
        List<IntRange> merged = new ArrayList<>();
        for (IntRange r : sorted)
        {
            int last = merged.size() - 1;
            // Adjacent ranges join too, since no index lies between them: [1, 3] and [4, 6] give
            // [1, 6], unlike Range.merge.
            if (last >= 0 && r.lower <= merged.get(last).upper + 1)
                merged.set(last, new IntRange(merged.get(last).lower, Math.max(merged.get(last).upper, r.upper)));
            else
                merged.add(r);
        }
        return merged;
    }

    /** Every non-empty intersection of a range of the first list with one of the second. */
    public static ArrayList<IntRange> intersection(List<IntRange> first, List<IntRange> second)
    {
        ArrayList<IntRange> result = new ArrayList<>();
        for (IntRange a : first)
            for (IntRange b : second)
            {
                // Null entries are skipped; results follow the first list, then the second, and
                // are not merged.
                IntRange common = a == null || b == null ? null : a.intersect(b);
                if (common != null)
                    result.add(common);
            }
        return result;
    }

    @Override
    public Iterator<Integer> iterator()
    {
        return new Iterator<Integer>()
        {
            // Each call starts afresh at lower; lower above upper yields nothing.
            private int next = lower;

            @Override
            public boolean hasNext()
            {
                return next <= upper;
            }

            @Override
            public Integer next()
            {
                if (next > upper)
                    throw new NoSuchElementException();
                return next++;
            }
        };
    }

    public String describe()
    {
        return "[" + lower + ", " + upper + "]";
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof IntRange && ((IntRange) obj).lower == lower && ((IntRange) obj).upper == upper;
    }

    @Override
    public int hashCode()
    {
        return lower * 31 + upper;
    }

    @Override
    public String toString()
    {
        return describe();
    }
}
