package bratenia.ccma.ph.csi;

import bratenia.utils.range.Range;

import java.text.NumberFormat;

/**
 * The class representing a pH value.
 *
 */
public final class PHValue implements Comparable { // NOPMD
    /**
     * Default pH value.
     */
    public static final PHValue DEFAULT;
    /**
     * Minimum pH value.
     */
    public static final PHValue MINIMUM;
    /**
     * Maximum pH value.
     */
    public static final PHValue MAXIMUM;

    public static final Range RANGE;

    private static final NumberFormat FORMATTER;

    static {
        // One shared formatter using the default locale, with exactly two decimals: 7.456 formats
        // as "7.46", and some locales use a comma separator.
        FORMATTER = NumberFormat.getInstance();
        FORMATTER.setMinimumFractionDigits(2);
        FORMATTER.setMaximumFractionDigits(2);
        // Initialize pH values
        DEFAULT = new PHValue(Double.valueOf(7.0)); // NOPMD
        MINIMUM = new PHValue(Double.valueOf(0.0)); // NOPMD
        MAXIMUM = new PHValue(Double.valueOf(14.0)); // NOPMD
        // Must come after MINIMUM and MAXIMUM are assigned.
        RANGE = new Range(MINIMUM.getValue(), MAXIMUM.getValue());
    }

    private double value;

    /**
     * Private constructor to be used only for creating statics.
     *
     * @param value The pH value.
     */
    private PHValue(final Double value) {
        this.value = value.doubleValue();
    }

    /**
     * Constructor.
     *
     * @param value The pH value.
     */
    public PHValue(final double value) {
        this.setValue(value);
    }

    /**
     * Parse pH value from string. "-" gives the minimum, "+" the maximum and "??" the default value.
     *
     * @param str The string representing a pH value.
     * @return The pH value.
     */
    public static PHValue parse(final String str) {
        // Keywords are matched after trimming and return the shared constants. A null string
        // throws NullPointerException; any other non-numeric text throws NumberFormatException
        // from parseDouble.
        final String trimmed = str.trim();
        if ("-".equals(trimmed)) { // NOPMD
            return MINIMUM;
        } else if ("+".equals(trimmed)) { // NOPMD
            return MAXIMUM;
        } else if ("??".equals(trimmed)) {
            return DEFAULT;
        } else {
            return new PHValue(Double.parseDouble(str));
        }
    }

    /**
     * Set the pH value. The value will be trimmed to the range supported.
     *
     * @param value The pH value to be set.
     */
    private void setValue(final double value) {

        // Out-of-range input is pinned to the limits: -1.0 becomes 0.0 and 15.0 becomes 14.0. NaN
        // fails both comparisons and is stored unchanged.
        if (value < PHValue.MINIMUM.value) {
            this.value = PHValue.MINIMUM.value;
        } else if (value > PHValue.MAXIMUM.value) {
            this.value = PHValue.MAXIMUM.value;
        } else {
            this.value = value;
        }
    }

    /**
     * The pH value.
     *
     * @return The pH value.
     */
    public double getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        String output = "[PHValue: ";
        // This tests identity, not equality. new PHValue(7.0) prints "7.00"; only the DEFAULT
        // constant prints DEFAULT.
        if (this == PHValue.DEFAULT) {
            output += "DEFAULT";
        } else if (this == PHValue.MINIMUM) {
            output += "MINIMUM";
        } else if (this == PHValue.MAXIMUM) {
            output += "MAXIMUM";
        } else {
            output += PHValue.FORMATTER.format(this.getValue());
        }
        output += "]";
        return output;
    }

    /**
     * Get a nice-formatted report of the pH value.
     *
     * @return String showing nice-formatted pH value.
     */
    public String format() {
        return PHValue.FORMATTER.format(this.getValue());
    }

    /**
     * Compare pH values.
     *
     * @param val1 The value to compare with.
     * @return The result of comparing the two values.
     */
    public int compareValues(final PHValue val1) {
        return Double.compare(this.value, val1.value);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj instanceof PHValue) {
            final PHValue other = (PHValue)obj;
            result = this.value == other.value;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Example: 7.25 hashes to 72500. Values closer together than 0.0001 may share a hash.
        return (int)(this.value * 10000);
    }

    @Override
    public int compareTo(final Object other) {
        return this.compareValues((PHValue)other);
    }
}
