package bratenia.ccma.ph.csi;

import bratenia.utils.range.Range;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * This class serves as a parent of all pH indicators.
 *
 */
public abstract class PHIndicator {
    /**
     * Imidazole.
     */
    public static final PHIndicator IMIDAZOLE = StandardIndicators.createImidazole();
    /**
     * Creatinine.
     */
    public static final PHIndicator CREATININE = StandardIndicators.createCreatinine();
    /**
     * DFTMP.
     */
    public static final PHIndicator DFTMP = ThirdIndicator.create();
    /**
     * Histidine.
     */
    public static final PHIndicator HISTIDINE = FourthIndicator.create();
    /**
     * All indicator types.
     */
    public static final PHIndicator[] INDICATORS = { IMIDAZOLE, CREATININE, DFTMP, HISTIDINE };

    private final String name;
    private final Map<String, Double> coefficients;
    private final Range range;

    /**
     * Constructor.
     *
     * @param name The name of the indicator.
     * @param coefficients The map of indicator's coefficients.
     * @param range The range of the indicator.
     */
    protected PHIndicator(final String name, final Map<String, Double> coefficients, final Range range) {
        this.name = name;
        // The map is copied, so later changes to the caller's map are not seen. Guava's copy
        // rejects null keys and null values.
        if (coefficients != null)
            this.coefficients = ImmutableMap.copyOf(coefficients);
        else
            this.coefficients = null;
        this.range = range;
    }

    /**
     * Get the range of the indicator.
     *
     * @return The range of the indicator.
     */
    public Range getRange() {
        return this.range;
    }

    /**
     * Get the coefficient of a variable in this indicator.
     * @param variable The name of the variable.
     * @return The coefficient of a variable in this indicator.
     */
    public Double getCoefficient(final String variable) {
        if (variable == null) {
            throw new IllegalArgumentException();
        }
        // Returns null for a variable the indicator has no coefficient for.
        return this.coefficients.get(variable);
    }

    /**
     * Get the number of values this indicator works with.
     *
     * @return The number of values.
     */
    public abstract int getCount();

    /**
     * Compute a pH value using the parameter values.
     *
     * @param values The chemical shift values.
     * @return The pH value.
     */
    public abstract PHValue computeValue(double[] values);

    /**
     * Compute the indicator values for the specified pH value.
     *
     * @param value The pH value.
     * @return The indicator values.
     */
    public abstract double[] computeValues(PHValue value);

    /**
     * Get the name of the indicator.
     */
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return "[PHIndicator: " + this.name + "]";
    }

}
