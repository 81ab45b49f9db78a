package bratenia.ccma.ph.csi;

import bratenia.utils.range.Range;

/**
 * The third pH indicator, DFTMP: one trimethylsilyl peak titrating through the phosphonate's two dissociations.
 */
final class ThirdIndicator extends StandardIndicators
{
    private ThirdIndicator()
    {
        // Two pKas, so the single peak has three states, from fully protonated to twice
        // deprotonated.
        super("DFTMP", new Range(4.5, 7.0), new double[] { 1.8, 5.6 }, new double[][] { { 0.205, 0.190, 0.153 } });
    }

    static PHIndicator create()
    {
        return new ThirdIndicator();
    }
}
