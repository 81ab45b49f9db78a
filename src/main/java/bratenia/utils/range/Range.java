package bratenia.utils.range;

import bratenia.utils.ranges.IntRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * An immutable closed interval [lower, upper] of real values, e.g. a ppm or point range of a spectrum.
 */
public final class Range
{
    /**
     * Zero width, so isEmpty is true, yet contains(0) still holds.
     */
    public static final Range EMPTY = new Range(0, 0);
    /** all real values */
    public static final Range UNBOUNDED = new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

    private final double lower;
    private final double upper;

    /**
     * Ends are kept as given; lower above upper makes width negative, isEmpty true and contains
     * always false.
     */
    public Range(double lower, double upper)
    {
        this.lower = lower;
        this.upper = upper;
    }

    public double lower()
    {
        return lower;
    }

    public double upper()
    {
        return upper;
    }

    /** @return the lower end ({@link #lower()}) */
    public double min()
    {
        return lower;
    }

    /** @return the upper end ({@link #upper()}) */
    public double max()
    {
        return upper;
    }

    public double width()
    {
        return upper - lower;
    }

    public boolean contains(double value)
    {
        // Closed at both ends; NaN is never contained.
        return value >= lower && value <= upper;
    }

    /** The value nearest to the given one inside this range. */
    public double clamp(double value)
    {
        return Math.max(lower, Math.min(upper, value));
    }

    /** Maps a fraction of this range (0 at lower, 1 at upper) to its value. */
    public double project(double fraction)
    {
        // Not clamped: on [1, 3], 0.25 gives 1.5 and 2 gives 5.
        return lower + fraction * width();
    }

    public boolean overlaps(Range other)
    {
        // Touching ends count: [0, 1] overlaps [1, 2].
        return other.lower <= upper && lower <= other.upper;
    }

    /**
     * @param size the number of points
     * @return a mask over the points: 1 at the points this range (of point positions) covers, else 0
     */
    public double[] weights(int size)
    {
        double[] mask = new double[size];
        // Ends are rounded inward and clipped to the array: [1.5, 4.2] with size 10 marks 2, 3 and
        // 4.
        for (int i = Math.max(0, (int) Math.ceil(lower)); i <= Math.min(size - 1, (int) Math.floor(upper)); i++)
            mask[i] = 1.0;
        return mask;
    }

    /** The common part of both ranges, or null when they do not overlap. */
    public Range intersect(Range other)
    {
        // Touching ranges give a zero-width range, not null.
        return overlaps(other) ? new Range(Math.max(lower, other.lower), Math.min(upper, other.upper)) : null;
    }

    /** The smallest range holding both ranges. */
    public Range union(Range other)
    {
        // Any gap is included: [0, 1] and [3, 4] give [0, 4].
        return new Range(Math.min(lower, other.lower), Math.max(upper, other.upper));
    }

    /** This range with the given amounts added to its ends. */
    public Range widen(double toLower, double toUpper)
    {
        return new Range(lower + toLower, upper + toUpper);
    }

    /** This range with both ends multiplied by the factor, ends kept in order. */
    public Range scaleBy(double factor)
    {
        // A negative factor swaps the ends: [1, 2] by -1 gives [-2, -1].
        return new Range(Math.min(lower * factor, upper * factor), Math.max(lower * factor, upper * factor));
    }

    /** @return true if the range has no width */
    public boolean isEmpty()
    {
        return width() <= 0;
    }

    /** The point indices nearest to the ends of this range. */
    public IntRange toIntRange()
    {
        // Math.round rounds halves up: [1.5, 3.4] gives [2, 3].
        return new IntRange((int) Math.round(lower), (int) Math.round(upper));
    }

    /** The given ranges sorted, with overlapping ones joined. */
    public static List<Range> merge(Collection<Range> ranges)
    {
        List<Range> sorted = new ArrayList<>(ranges);
        // Once sorted by lower end, each range only needs comparing with the last joined one; the
        // input is left as it is.
        sorted.sort(Comparator.comparingDouble(Range::lower));
        List<Range> merged = new ArrayList<>();
        for (Range r : sorted)
        {
            int last = merged.size() - 1;
            if (last >= 0 && merged.get(last).overlaps(r))
                merged.set(last, merged.get(last).union(r));
            else
                merged.add(r);
        }
        return merged;
    }

    public String describe()
    {
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("[%.4f, %.4f]", lower, upper);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Range && ((Range) obj).lower == lower && ((Range) obj).upper == upper;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(lower) * 31 + Double.hashCode(upper);
    }

    @Override
    public String toString()
    {
        return describe();
    }
}
