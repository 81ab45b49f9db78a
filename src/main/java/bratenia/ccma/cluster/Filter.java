package bratenia.ccma.cluster;

import com.google.common.base.Preconditions;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * A Savitzky-Golay filter: fits a polynomial to a sliding window of points and takes its value, or one of its
 * derivatives, at each point. Near the ends the first or last window is used.
 */
public final class Filter
{
    private final int half;
    /**
     * Row t evaluates the fitted polynomial at offset t - half; only the centre row serves
     * interior points.
     */
    private final double[][] coefficients; // [offset from window centre + half][point in window]

    /**
     * @param window the number of points in the window (odd)
     * @param order the order of the fitted polynomial, below the window size
     * @param derivative 0 to smooth, 1 for the first derivative, and so on, at most the order
     */
    public Filter(int window, int order, int derivative)
    {
        // An odd window gives a centre point. An order below the window size keeps AᵀA invertible,
        // and the derivative cannot exceed the order.
        Preconditions.checkArgument(window % 2 == 1 && order < window && derivative <= order);
        half = window / 2;
        RealMatrix a = MatrixUtils.createRealMatrix(window, order + 1);
        for (int i = 0; i < window; i++)
            for (int j = 0; j <= order; j++)
                a.setEntry(i, j, Math.pow(i - half, j));
        // The least-squares matrix is (AᵀA)⁻¹Aᵀ; its row j maps the window's values to the
        // polynomial's coefficient of power j.
        RealMatrix fit = new LUDecomposition(a.transpose().multiply(a)).getSolver().getInverse().multiply(a.transpose());
        coefficients = new double[window][window];
        for (int t = 0; t < window; t++)
            for (int j = derivative; j <= order; j++)
            {
                // The d-th derivative of u^j is j(j-1)...(j-d+1)·u^(j-d). For j=3 and d=1 that is
                // 3u². Derivatives are per point, not per unit of x.
                double factor = Math.pow(t - half, j - derivative);
                for (int k = j; k > j - derivative; k--)
                    factor *= k;
                for (int i = 0; i < window; i++)
                    coefficients[t][i] += factor * fit.getEntry(j, i);
            }
    }

    /** The filtered values; the data must hold at least one window of points. */
    public double[] apply(double[] data)
    {
        int n = data.length, window = 2 * half + 1;
        Preconditions.checkArgument(n >= window, "too few points (%s) for a window of %s", n, window);
        double[] out = new double[n];
        for (int p = 0; p < n; p++)
        {
            // Keeps the window inside the data. For n=10 and a window of 5, p=0 uses start 0 and
            // row 0, and p=9 uses start 5 and row 4.
            int start = Math.max(0, Math.min(n - window, p - half));
            double[] c = coefficients[p - start];
            double sum = 0;
            for (int i = 0; i < window; i++)
                sum += c[i] * data[start + i];
            out[p] = sum;
        }
        return out;
    }

    /** Smooths the data the given number of times with a window of 2 * halfWindow + 1 points. */
    public static double[] smooth(double[] data, int halfWindow, int order, int passes)
    {
        Filter filter = new Filter(2 * halfWindow + 1, order, 0);
        double[] out = data;
        // Each pass filters the previous output; with zero passes the input array itself is
        // returned.
        for (int i = 0; i < passes; i++)
            out = filter.apply(out);
        return out;
    }
}
