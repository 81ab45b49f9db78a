package bratenia.ccma.application.research;

import bratenia.utils.ranges.IntRange;

/**
 * Stand-in for the native fast-math routines, which are not shipped. {@link bratenia.utils.jni.JniSupport}
 * reports them unavailable, so they are never called; calling them fails.
 */
public final class JniFastMath
{
    private JniFastMath()
    {
    }

    public static double cosineSum(double[] target, double[] profile, IntRange range)
    {
        throw new UnsupportedOperationException("native fast math is not available");
    }

    public static double squaredDiffSum(double[] target, double[] profile, IntRange range)
    {
        throw new UnsupportedOperationException("native fast math is not available");
    }
}
