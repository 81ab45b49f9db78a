/*
 * Packs each starting peak into three optimizer parameters (height, position relative to the first
 * fitted point, and width in points), bounds them, and gives Optimizer a sum-of-Lorentzians model
 * with its analytic Jacobian. The objective throws when cancelled, and fitPeaks catches this to
 * return the given peaks. The gradient ticks a progress tracker once per Jacobian. Results are
 * converted back to absolute positions and widths in Hz.
 */
package bratenia.ccma.cluster;

import bratenia.ccma.core.analysis.model.peaks.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.progress.ProgressTracker;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits the heights, positions and widths of Lorentzian peaks together to a range of points. A peak's position
 * (points) may move at most the tolerance (points) from where it starts; its width is in Hz.
 */
final class PeakFitter
{
    private final boolean verbose;
    private double tolerance = 5;
    private int maxIterations = 500;

    public PeakFitter(boolean verbose)
    {
        this.verbose = verbose;
    }

    public void setTolerance(double tolerance)
    {
        this.tolerance = tolerance;
    }

    public void setMaxIterations(int maxIterations)
    {
        this.maxIterations = maxIterations;
    }

    /**
     * @param spectrum the spectrum fitted
     * @param data its values
     * @param range the range of points fitted
     * @param peaks the peaks to start from: positions in points, widths in Hz
     * @return the fitted peaks, positions in points and widths in Hz; the given ones if there are none or the fit
     *         was cancelled
     */
    public List<Peak> fitPeaks(Spectrum spectrum, double[] data, Range range, List<Peak> peaks, CancelCheck cancel,
            ProgressMonitor progress)
    {
        CancelCheck stop = cancel == null ? CancelCheck.NONE : cancel;
        ProgressMonitor monitor = progress == null ? ProgressMonitor.NONE : progress;
        // A null or empty list is returned as it was given.
        if (peaks == null || peaks.isEmpty() || stop.isCancelled()) return peaks;
        // The range may come in either order and with fractional ends, so it is widened to whole
        // points and clipped to the data. For example, 10.4 to 3.2 gives from 3 and to 11, which
        // is 9 target points.
        int from = Math.max(0, (int) Math.floor(Math.min(range.lower(), range.upper())));
        int to = Math.min(data.length - 1, (int) Math.ceil(Math.max(range.lower(), range.upper())));
        double[] target = new double[to - from + 1];
        System.arraycopy(data, from, target, 0, target.length);
        int n = peaks.size();
        double hz = spectrum.getPointSpacing();
        double[] start = new double[3 * n], lower = new double[3 * n], upper = new double[3 * n];
        for (int k = 0; k < n; k++)
        {
            Peak p = peaks.get(k);
            start[3 * k] = Math.max(0, p.height);
            lower[3 * k] = 0;
            upper[3 * k] = Double.POSITIVE_INFINITY;
            // Positions are stored relative to from so that model index i lines up with target[i].
            start[3 * k + 1] = p.position - from;
            lower[3 * k + 1] = start[3 * k + 1] - tolerance;
            upper[3 * k + 1] = start[3 * k + 1] + tolerance;
            // The width is converted from Hz to points, with a floor of 0.2 points. For example,
            // 1.5 Hz at 0.5 Hz spacing gives 3 points. The upper bound is at least the number of
            // fitted points and never below the start, so the start stays within bounds.
            start[3 * k + 2] = Math.max(0.2, p.width / hz);
            lower[3 * k + 2] = 0.2;
            upper[3 * k + 2] = Math.max(start[3 * k + 2], target.length);
        }
        // The optimizer computes one Jacobian per loop pass and caps its passes at maxIterations,
        // so the tracker's total matches that limit.
        ProgressTracker tracker = new ProgressTracker(monitor, maxIterations);
        Optimizer optimizer = new Optimizer();
        optimizer.setStart(start);
        optimizer.setTarget(target);
        optimizer.setLowerBounds(lower);
        optimizer.setUpperBounds(upper);
        optimizer.setMaxEvaluations(maxIterations);
        // The stall threshold scales with the target's sum of squares: 1e6 gives 1e-6. The 1e-300
        // floor keeps it positive when every target value is zero.
        optimizer.setConvergence(3, 1e-12 * Math.max(1e-300, dot(target)));
        optimizer.setObjective((x, values) ->
        {
            if (stop.isCancelled()) throw new IllegalStateException("cancelled");
            for (int i = 0; i < values.length; i++)
            {
                values[i] = 0;
                for (int k = 0; k < n; k++)
                {
                    // Each peak is h·q/(d²+q) with q=(w/2)², which equals h at its centre and h/2
                    // at d=±w/2, so w is the full width at half height.
                    double q = x[3 * k + 2] * x[3 * k + 2] / 4, d = i - x[3 * k + 1];
                    values[i] += x[3 * k] * q / (d * d + q);
                }
            }
        });
        optimizer.setGradient((x, j) ->
        {
            tracker.tick();
            for (int i = 0; i < target.length; i++)
                for (int k = 0; k < n; k++)
                {
                    // The columns are the partial derivatives by height (q/den), by position
                    // (h·q·2d/den²), and by width, where the chain rule through q gives
                    // h·(w/2)·d²/den².
                    double h = x[3 * k], w = x[3 * k + 2], q = w * w / 4, d = i - x[3 * k + 1], den = d * d + q;
                    j.setEntry(i, 3 * k, q / den);
                    j.setEntry(i, 3 * k + 1, h * q * 2 * d / (den * den));
                    j.setEntry(i, 3 * k + 2, h * (w / 2) * d * d / (den * den));
                }
        });
        try
        {
            optimizer.optimize();
        }
        catch (IllegalStateException cancelled)
        {
            // On cancellation the starting peaks are returned unchanged.
            return peaks;
        }
        double[] x = optimizer.getResult();
        List<Peak> fitted = new ArrayList<>();
        // Positions are shifted back by from, and widths are multiplied by the spacing to return
        // to Hz.
        for (int k = 0; k < n; k++)
            fitted.add(Peak.create(x[3 * k], x[3 * k + 1] + from, x[3 * k + 2] * hz));
        Log.debug(verbose, "fitted peaks " + fitted);
        monitor.setProgress(1.0);
        return fitted;
    }

    private static double dot(double[] v)
    {
        double s = 0;
        for (double d : v) s += d * d;
        return s;
    }
}
