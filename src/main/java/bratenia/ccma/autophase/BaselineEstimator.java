package bratenia.ccma.autophase;

import org.apache.commons.math4.legacy.stat.regression.SimpleRegression;

/**
 * Estimates the baseline under a stretch of a spectrum as the straight line through its baseline points.
 */
public final class BaselineEstimator
{
    private BaselineEstimator()
    {
    }

    /**
     * @param y the data
     * @param weights 0 for points to leave out
     * @param signalThreshold the fraction of the largest magnitude below which a point may be baseline
     * @param noise the noise deviation; points within 3 of it from zero are baseline too
     * @return the baseline at each point (zero with fewer than two baseline points)
     */
    public static double[] estimate(double[] y, double[] weights, double signalThreshold, double noise)
    {
        double max = 0;
        for (double v : y)
            max = Math.max(max, Math.abs(v));
        // Takes the larger of the two limits. With noise 0.1, largest magnitude 10 and threshold
        // 0.05, the limit is max(0.5, 0.3) = 0.5.
        double limit = Math.max(signalThreshold * max, 3 * noise);
        SimpleRegression line = new SimpleRegression(true);
        for (int i = 0; i < y.length; i++)
            if (weights[i] > 0 && Math.abs(y[i]) <= limit)
                line.addData(i, y[i]);
        double[] baseline = new double[y.length];
        // SimpleRegression needs two points for a line; with fewer, predict would give NaN, so the
        // baseline stays zero.
        if (line.getN() >= 2)
            for (int i = 0; i < y.length; i++)
                baseline[i] = line.predict(i);
        return baseline;
    }
}
