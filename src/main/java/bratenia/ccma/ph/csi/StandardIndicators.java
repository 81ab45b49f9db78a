package bratenia.ccma.ph.csi;

import bratenia.utils.range.Range;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A pH indicator whose peaks titrate through one or more acid dissociations (Henderson-Hasselbalch): each peak's
 * shift is the average of its shifts in the protonation states, weighted by the states' fractions at the pH.
 * Coefficients: "pKa1", "pKa2", ... and "shift&lt;peak&gt;.&lt;state&gt;" in ppm (state 0 fully protonated). Also
 * makes the first two indicators, imidazole and creatinine.
 */
class StandardIndicators extends PHIndicator
{
    /** The pH step of the search in {@link #computeValue}. */
    private static final double PH_STEP = 0.0005;

    private final double[] pKas;
    /**
     * Each row needs pKas.length + 1 states, which is how many computeValues reads per peak.
     */
    private final double[][] shifts; // [peak][state]

    protected StandardIndicators(String name, Range range, double[] pKas, double[][] shifts)
    {
        // Insertion order: for imidazole pKa1 = 6.95, then shift0.0 = 8.67, shift0.1 = 7.73,
        // shift1.0 = 7.47, shift1.1 = 7.14.
        super(name, coefficients(pKas, shifts), range);
        this.pKas = pKas;
        this.shifts = shifts;
    }

    private static Map<String, Double> coefficients(double[] pKas, double[][] shifts)
    {
        Map<String, Double> map = new LinkedHashMap<>();
        for (int i = 0; i < pKas.length; i++)
            map.put("pKa" + (i + 1), pKas[i]);
        for (int p = 0; p < shifts.length; p++)
            for (int s = 0; s < shifts[p].length; s++)
                map.put("shift" + p + "." + s, shifts[p][s]);
        return map;
    }

    /** Imidazole: the H2 and H4/H5 peaks. */
    static PHIndicator createImidazole()
    {
        return new StandardIndicators("Imidazole", new Range(5.5, 8.5), new double[] { 6.95 },
            new double[][] { { 8.67, 7.73 }, { 7.47, 7.14 } });
    }

    /** Creatinine: the CH3 and CH2 peaks. */
    static PHIndicator createCreatinine()
    {
        return new StandardIndicators("Creatinine", new Range(3.5, 6.0), new double[] { 4.8 },
            new double[][] { { 3.13, 3.03 }, { 4.31, 4.05 } });
    }

    @Override
    public int getCount()
    {
        return shifts.length;
    }

    @Override
    public double[] computeValues(PHValue value)
    {
        int states = pKas.length + 1;
        double[] logTerms = new double[states];
        double max = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < states; s++)
        {
            // log10 of state s's relative fraction: -(n - s)·pH minus the first s pKas, n being
            // pKas.length. Imidazole at pH 6.95 gives -6.95 for both states, so half each and H2
            // at (8.67 + 7.73) / 2 = 8.20.
            logTerms[s] = -(states - 1 - s) * value.getValue();
            for (int j = 0; j < s; j++)
                logTerms[s] -= pKas[j];
            max = Math.max(max, logTerms[s]);
        }
        double total = 0;
        double[] fractions = new double[states];
        for (int s = 0; s < states; s++)
            total += fractions[s] = Math.pow(10, logTerms[s] - max);
        double[] result = new double[shifts.length];
        for (int p = 0; p < shifts.length; p++)
            for (int s = 0; s < states; s++)
                result[p] += shifts[p][s] * fractions[s] / total;
        return result;
    }

    /** The pH within the indicator's range whose shifts come closest (least squares) to the given ones. */
    @Override
    public PHValue computeValue(double[] values)
    {
        double best = getRange().lower(), bestError = Double.POSITIVE_INFINITY;
        // Steps of 0.0005 across the range: 3 pH units for imidazole take about 6001 evaluations;
        // summing the step may stop just short of the upper bound.
        for (double ph = getRange().lower(); ph <= getRange().upper(); ph += PH_STEP)
        {
            double[] at = computeValues(new PHValue(ph));
            double error = 0;
            // values needs at least getCount() entries; extra ones are ignored.
            for (int p = 0; p < at.length; p++)
                error += (at[p] - values[p]) * (at[p] - values[p]);
            // Strict comparison keeps the lowest pH among ties, and the range's lower bound is
            // returned when no error is finite, as with NaN values.
            if (error < bestError)
            {
                bestError = error;
                best = ph;
            }
        }
        return new PHValue(best);
    }
}
