package bratenia.ccma.app.model.spectrum.processing;

/**
 * A phase correction in radians: the zero order angle and the first order angle, the latter spread linearly
 * over the spectrum as {@code FidUtils.applyPhaseCorrection} applies it (nothing at the last point, all of it at
 * the first). A pivoted phase holds its zero order at a pivot point instead; {@link #adjustedForSize} turns it
 * into the plain form for a spectrum of a given size.
 */
public final class Phase
{
    /**
     * Angles are in radians and are stored as given; only normalize and getEffectiveZeroOrder wrap
     * them.
     */
    private final double zeroOrder;
    private final double firstOrder;
    private final boolean pivoted;
    private final double pivot;

    /** No correction. */
    public Phase()
    {
        this(0, 0);
    }

    public Phase(double zeroOrder, double firstOrder)
    {
        this(zeroOrder, firstOrder, false, 0);
    }

    /** @param pivot the point index at which the phase equals the zero order, used when pivoted */
    public Phase(double zeroOrder, double firstOrder, boolean pivoted, double pivot)
    {
        this.zeroOrder = zeroOrder;
        this.firstOrder = firstOrder;
        this.pivoted = pivoted;
        this.pivot = pivot;
    }

    /** The plain phase that equals the given one on a spectrum of the given number of points. */
    public static Phase adjustedForSize(Phase phase, double size)
    {
        // A phase that is not pivoted is returned as the same object.
        if (!phase.pivoted)
            return phase;
        // This moves the first order share at the pivot into the zero order. With size 100, pivot
        // 20, first order 1 and zero order 0.5: |20 - 99| / 100 = 0.79, giving 0.5 - 0.79 = -0.29.
        return new Phase(phase.zeroOrder - phase.firstOrder * Math.abs(phase.pivot - (size - 1)) / size, phase.firstOrder);
    }

    public double getZeroOrder()
    {
        return zeroOrder;
    }

    public double getFirstOrder()
    {
        return firstOrder;
    }

    /** The zero order angle brought into [-pi, pi). */
    public double getEffectiveZeroOrder()
    {
        return wrap(zeroOrder);
    }

    public boolean isPivoted()
    {
        return pivoted;
    }

    public double getPivot()
    {
        return pivot;
    }

    public double zeroOrderDegrees()
    {
        return Math.toDegrees(zeroOrder);
    }

    public double firstOrderDegrees()
    {
        return Math.toDegrees(firstOrder);
    }

    /** The same correction with the zero order angle brought into [-pi, pi). */
    public Phase normalize()
    {
        return new Phase(wrap(zeroOrder), firstOrder, pivoted, pivot);
    }

    private static double wrap(double angle)
    {
        // This result lies in [-pi, pi). For 4: floor((4 + pi) / 2pi) = 1, giving 4 - 2pi ≈ -2.28.
        // For pi: the floor is 1, giving -pi.
        return angle - 2 * Math.PI * Math.floor((angle + Math.PI) / (2 * Math.PI));
    }

    public String describe()
    {
        // String.format uses the default locale, so the decimal separator follows it.
        return String.format("[%.2f°, %.2f°]", zeroOrderDegrees(), firstOrderDegrees());
    }

    @Override
    public String toString()
    {
        // The pivot is appended only for a pivoted phase.
        return "Phase " + describe() + (pivoted ? " pivot " + pivot : "");
    }
}
