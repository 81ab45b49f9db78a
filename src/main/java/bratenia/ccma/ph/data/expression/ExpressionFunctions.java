package bratenia.ccma.ph.data.expression;

import bratenia.utils.expression.Expression;

/**
 * The functions that chemical shift indicator formulas use, made available to {@link Expression}.
 */
public final class ExpressionFunctions
{
    private ExpressionFunctions()
    {
    }

    /**
     * Defines bClusterCenter(phMin, phMax, ph, n, pKa, acidShift, baseShift): the shift of a peak titrating
     * between its acid and base shifts around pKa (Henderson-Hasselbalch with Hill coefficient n), with the pH
     * held within [phMin, phMax].
     */
    public static void register()
    {
        Expression.define("bClusterCenter", a -> {
            // Clamps a[2] into [a[0], a[1]]; when a[0] exceeds a[1], a[0] is used.
            double ph = Math.max(a[0], Math.min(a[1], a[2]));
            double ratio = Math.pow(10, a[3] * (ph - a[4]));
            // ratio is base over acid; at pH = pKa the shift is the midpoint, e.g. (7 + 8) / 2 =
            // 7.5.
            return (a[5] + a[6] * ratio) / (1 + ratio);
        });
    }
}
