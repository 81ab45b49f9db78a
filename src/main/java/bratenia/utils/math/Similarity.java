package bratenia.utils.math;

/**
 * Similarity of a template to a target vector.
 */
public final class Similarity
{
    /** COSINE: cosine of the angle between the vectors (higher is better). BELONGIE: chi-square distance of the
     * vectors, each scaled to unit length (lower is better). */
    public enum Metric
    {
        COSINE, BELONGIE
    }

    private Similarity()
    {
    }

    /**
     * Slides the template along the target and scores each placement.
     *
     * @param template the template values
     * @param start the first template value used
     * @param end the last template value used, -1 for the last one
     * @param target the target values
     * @param from the first target index the template may cover
     * @param to the last target index the template may cover
     * @param metric the score
     * @return the score of the template starting at from, from + 1, ... as long as it fits before to
     */
    public static double[] slidingScores(double[] template, int start, int end, double[] target, int from, int to,
            Metric metric)
    {
        // An end of -1 means the last value; length counts the values used, so start 2 and end 5
        // use 4.
        int last = end < 0 ? template.length - 1 : end, length = last - start + 1;
        int lo = Math.max(0, from), hi = Math.min(target.length - 1, to);
        // One score per start that fits: lo 0, hi 9 and length 4 give 7 scores, for starts 0 to 6,
        // and none when the template is longer than the range.
        double[] scores = new double[Math.max(0, hi - lo - length + 2)];
        for (int k = 0; k < scores.length; k++)
        {
            double dot = 0, tt = 0, ss = 0;
            for (int i = 0; i < length; i++)
            {
                double a = template[start + i], b = target[lo + k + i];
                dot += a * b;
                tt += a * a;
                ss += b * b;
            }
            if (metric == Metric.COSINE)
            {
                // A zero vector scores 0 instead of NaN.
                scores[k] = tt > 0 && ss > 0 ? dot / Math.sqrt(tt * ss) : 0;
                continue;
            }
            double nt = tt > 0 ? 1 / Math.sqrt(tt) : 0, ns = ss > 0 ? 1 / Math.sqrt(ss) : 0, sum = 0;
            for (int i = 0; i < length; i++)
            {
                double a = template[start + i] * nt, b = target[lo + k + i] * ns;
                // Terms where a + b is 0 count as 0, avoiding a division by zero.
                sum += a + b != 0 ? (a - b) * (a - b) / (a + b) : 0;
            }
            scores[k] = sum;
        }
        return scores;
    }
}
