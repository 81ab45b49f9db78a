/*
 * Holds a chemical shift in ppm with automatic and locked flags, immutable once built. Every
 * factory routes through the private constructor, which normalizes the value, and returns the
 * shared ZERO whenever the result equals it. The Spectrum overloads turn a point position into
 * ppm, and toHz, toPts and convert map back to a spectrum's units. Ordering and equality compare
 * the value first, then the automatic flag, then the locked flag.
 */
package bratenia.ccma.ph.csi;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * The class representing a chemical shift value.
 */
public final class ChemicalShift implements Comparable { // NOPMD
    /**
     * The constructor clamps every value to these bounds, so 12000.0 is stored as 10000.0.
     */
    public static final Range RANGE = new Range(-10_000.0, 10_000.0);
    public static final ChemicalShift ZERO = new ChemicalShift(0.0, false, false);

    private final double value;
    private final boolean automatic;
    private final boolean locked;

    public static final ChemicalShift create(final double value) {
        return create(value, false, false);
    }

    public static final ChemicalShift create(final double value, final boolean automatic) {
        return create(value, automatic, false);
    }

    public static final ChemicalShift create(final double value, final boolean automatic, final boolean locked) {
        ChemicalShift result = new ChemicalShift(value, automatic, locked);
        // Equality also checks both flags, so only an unflagged zero is swapped for ZERO; a locked
        // or automatic zero stays a separate object.
        if (result.equals(ZERO)) {
            result = ZERO;
        }
        return result;
    }

    public static final ChemicalShift create(final double value, final Spectrum spectrum) {
        return create(value, spectrum, false, false);
    }

    public static final ChemicalShift create(final double value, final Spectrum spectrum, final boolean automatic) {
        return create(value, spectrum, automatic, false);
    }

    public static final ChemicalShift create(final double value, final Spectrum spectrum, final boolean automatic, final boolean locked) {
        // The point position becomes ppm and is then negated; toPts negates again when going the
        // other way.
        final double chemShiftPpm = -1 * spectrum.convert(RangeUnit.PTS, RangeUnit.PPM, value);
        ChemicalShift result = new ChemicalShift(chemShiftPpm, automatic, locked);
        if (result.equals(ZERO)) {
            result = ZERO;
        }
        return result;
    }

    /**
     * Create a chemical shift object. NaN becomes zero, the value is clamped to the range and tiny values become zero.
     *
     * @param value chemical shift in parts per million (ppm).
     * @param automatic whether the chemical shift was generated automatically.
     * @param locked whether the chemical shift is locked.
     */
    private ChemicalShift(final double value, final boolean automatic, final boolean locked) {
        double localValue = value;
        if (Double.isNaN(localValue)) {
            localValue = 0;
        }
        // NaN must become 0 before clamping, and tiny values are snapped afterwards, so for
        // example 5e-7 ends up exactly 0.0 and can match ZERO.
        double x = RANGE.clamp(localValue);
        if (Math.abs(x) < (1.0e-6)) {
            x = 0.0;
        }
        this.value = x;
        this.automatic = automatic;
        this.locked = locked;
    }

    public double getValue() {
        return this.value;
    }

    public double toHz(final Spectrum spectrum) {
        return spectrum.convert(RangeUnit.PPM, RangeUnit.HZ, value);
    }

    public double toPts(final Spectrum spectrum) {
        // This uses the width of one ppm in points, scaled by the value, rather than a position
        // conversion as toHz does, and applies the same sign flip as the Spectrum factories.
        return -1.0 * value * spectrum.span(RangeUnit.PPM, RangeUnit.PTS, 1.0);
    }

    /**
     * Converts chem shift units into specified spectrum scale.
     *
     * @param scale to convert the chem shift value to.
     * @param spectrum spectrum storing scale info.
     * @return chem shift value in designated scale units.
     */
    public double convert(final RangeUnit scale, final Spectrum spectrum) {
        Preconditions.checkNotNull(scale);
        final double value;
        switch (scale) {
            case PPM:
                value = getValue();
                break;
            case HZ:
                value = toHz(spectrum);
                break;
            case PTS:
                value = toPts(spectrum);
                break;
            default:
                // Reached only for a RangeUnit constant other than PPM, HZ or PTS.
                throw new IllegalStateException("unrecognized scale!");
        }
        return value;
    }

    /**
     * @return true iff the value is zero and the chem shift is not locked.
     */
    public boolean isZero() {
        // A locked shift with value 0.0 does not count as zero.
        return (this.value == 0.0) && !isLocked();
    }

    public boolean isAutomatic() {
        return this.automatic;
    }

    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public String toString() {
        // Rounds to four decimals for display, so 1.234567 prints as 1.2346.
        return Double.toString(Math.round(getValue() * 10000.0) / 10000.0) + " " + RangeUnit.PPM.getLabel()
                + " automatic =" + isAutomatic() + " locked=" + isLocked();
    }

    public int compareValues(final ChemicalShift obj) {
        int change = Double.compare(getValue(), obj.getValue());

        // When values are equal, the flags break the tie: a shift with the flag set sorts after
        // one without it.
        if ((change == 0) && (isAutomatic() != obj.isAutomatic())) {
            change = isAutomatic() ? 1 : -1;
        }

        if ((change == 0) && (isLocked() != obj.isLocked())) {
            change = isLocked() ? 1 : -1;
        }

        return change;
    }

    public static final ChemicalShift withLocked(final ChemicalShift obj, final boolean isLocked) {
        if (isLocked) {
            // Going through create means an unlocked, non-automatic zero collapses to ZERO.
            return ChemicalShift.create(obj.getValue(), obj.isAutomatic(), true);
        } else {
            return ChemicalShift.create(obj.getValue(), obj.isAutomatic(), false);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj instanceof ChemicalShift) {
            final ChemicalShift other = (ChemicalShift) obj;
            result = 0 == compareValues(other);
        }

        return result;
    }

    @Override
    public int hashCode() { // NOPMD
        // The locked flag is left out, so shifts that differ only by lock share a hash. This is
        // still consistent with equals, because equal shifts have the same double and therefore
        // the same float bits.
        return Float.floatToIntBits((float) this.value) * (this.automatic ? 1 : 13);
    }

    @Override
    public int compareTo(final Object o) {
        // A non-ChemicalShift argument fails the cast with ClassCastException.
        return this.compareValues((ChemicalShift) o);
    }

}
