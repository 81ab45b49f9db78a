package bratenia.ccma.profiler.engine.tasks.fitting;

/**
 * The linear concentration fit: the non-negative least-squares scales of compound lines whose sum best matches
 * a target over the masked points (Lawson-Hanson style active set solved by projected coordinate descent).
 */
public final class LinearFitter
{
    private LinearFitter()
    {
    }

    /**
     * @param lines each compound's line at unit concentration, one value per point
     * @param target the values to match
     * @param mask the points compared
     * @return the scale of each line, each at least 0
     */
    public static double[] fit(double[][] lines, double[] target, boolean[] mask)
    {
        int n = lines.length;
        double[][] a = new double[n][n];
        double[] b = new double[n];
        for (int i = 0; i < target.length; i++)
        {
            if (!mask[i]) continue;
            for (int j = 0; j < n; j++)
            {
                b[j] += lines[j][i] * target[i];
                for (int k = 0; k < n; k++)
                    a[j][k] += lines[j][i] * lines[k][i];
            }
        }
        double[] x = new double[n];
        for (int sweep = 0; sweep < 10000; sweep++)
        {
            double change = 0, size = 0;
            for (int j = 0; j < n; j++)
            {
                if (a[j][j] <= 0) continue;
                double r = b[j];
                for (int k = 0; k < n; k++)
                    r -= a[j][k] * x[k];
                double next = Math.max(0, x[j] + r / a[j][j]);
                change = Math.max(change, Math.abs(next - x[j]));
                size = Math.max(size, Math.abs(next));
                x[j] = next;
            }
            if (change <= 1e-12 * Math.max(size, 1e-300)) break;
        }
        return x;
    }
}
