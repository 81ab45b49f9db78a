package bratenia.ccma.ph.csi;

import bratenia.utils.range.Range;

/**
 * The fourth pH indicator, histidine: the imidazole H2 and H4 peaks, titrating through the imidazole and the
 * amino dissociations.
 */
final class FourthIndicator extends StandardIndicators
{
    private FourthIndicator()
    {
        super("Histidine", new Range(5.0, 7.5), new double[] { 6.04, 9.17 },
            new double[][] { { 8.62, 7.78, 7.68 }, { 7.39, 7.08, 6.98 } });
    }

    /**
     * A new instance on every call. The constructor is private, so this is the only way to get
     * one.
     */
    static PHIndicator create()
    {
        return new FourthIndicator();
    }
}
