package bratenia.ccma.cluster;

import org.apache.commons.math4.legacy.exception.MaxCountExceededException;
import org.apache.commons.math4.legacy.linear.Array2DRowRealMatrix;
import org.apache.commons.math4.legacy.linear.LUDecomposition;
import org.apache.commons.math4.legacy.linear.RealMatrix;

/**
 * A bounded Levenberg-Marquardt least-squares fit of a model to target values: the parameters are moved
 * along damped Gauss-Newton steps, each kept within the bounds, until the squared residual stops improving.
 */
public final class Optimizer
{
    /** Computes the model's values for the parameters. */
    public interface Objective
    {
        void computeValue(double[] params, double[] values);
    }

    /** Adds the derivatives of the model's values by the parameters to a zeroed matrix [value][param]. */
    public interface Gradient
    {
        void computeJacobian(double[] params, RealMatrix j);
    }

    private double[] start;
    private double[] target;
    private double[] lower;
    private double[] upper;
    private Objective objective;
    private Gradient gradient;
    /**
     * When true, running out of evaluations ends quietly with the best result so far.
     */
    private boolean ignoreWarnings = true;
    /**
     * Counts loop iterations, including rejected steps and singular solves.
     */
    private int maxEvaluations = 1000;
    private int stallCount = 3;
    private double tolerance = 0;
    private double[] result;

    public void setStart(double[] start)
    {
        // The start is copied; target and bounds are kept by reference.
        this.start = start.clone();
    }

    public void setTarget(double[] target)
    {
        this.target = target;
    }

    public void setLowerBounds(double[] lower)
    {
        this.lower = lower;
    }

    public void setUpperBounds(double[] upper)
    {
        this.upper = upper;
    }

    public void setObjective(Objective objective)
    {
        this.objective = objective;
    }

    public void setGradient(Gradient gradient)
    {
        this.gradient = gradient;
    }

    /** @param ignore false to fail with {@link MaxCountExceededException} when the evaluations run out */
    public void setIgnoreWarnings(boolean ignore)
    {
        this.ignoreWarnings = ignore;
    }

    public void setMaxEvaluations(int maxEvaluations)
    {
        this.maxEvaluations = maxEvaluations;
    }

    /**
     * @param count the number of steps in a row that must improve the squared residual by less than the tolerance
     * @param tolerance the improvement counted as none
     */
    public void setConvergence(int count, double tolerance)
    {
        this.stallCount = count;
        this.tolerance = tolerance;
    }

    /** The best parameters found by the last {@link #optimize()}. */
    public double[] getResult()
    {
        return result.clone();
    }

    public void optimize()
    {
        int n = start.length;
        // Clamps the start into the bounds first; result is set at once, so even an early return
        // leaves a point within bounds.
        double[] x = clamp(start.clone());
        double cost = cost(x);
        double lambda = 1e-3;
        int stalls = 0;
        result = x.clone();
        // Ends after stallCount small improvements in a row, or once the damping reaches 1e12
        // because no step improves any more.
        for (int evaluations = 1; stalls < stallCount && lambda < 1e12; evaluations++)
        {
            // Evaluations start at 1, so with the default of 1000 the 1001st iteration stops.
            if (evaluations > maxEvaluations)
            {
                if (ignoreWarnings)
                    return;
                throw new MaxCountExceededException(maxEvaluations);
            }
            // Exceptions from the objective are not caught here, so the caller can abort the fit
            // by throwing one.
            double[] r = residual(x);
            // A fresh zero matrix is needed each time, since the Gradient adds into it.
            RealMatrix j = new Array2DRowRealMatrix(target.length, n);
            gradient.computeJacobian(x, j);
            RealMatrix jt = j.transpose();
            RealMatrix a = jt.multiply(j);
            // Solves (JᵀJ + λ·diag)·δ = -Jᵀr, so g is negated below.
            double[] g = jt.operate(r);
            for (int i = 0; i < n; i++)
            {
                // Marquardt scaling by the diagonal, floored at 1e-12 so a parameter with a zero
                // Jacobian column is still damped and the matrix stays solvable.
                a.addToEntry(i, i, lambda * Math.max(a.getEntry(i, i), 1e-12));
                g[i] = -g[i];
            }
            double[] step;
            try
            {
                step = new LUDecomposition(a).getSolver().solve(new org.apache.commons.math4.legacy.linear.ArrayRealVector(g)).toArray();
            }
            catch (RuntimeException singular)
            {
                lambda *= 10;
                continue;
            }
            double[] next = x.clone();
            for (int i = 0; i < n; i++)
                next[i] += step[i];
            // Clamping may shorten the step coordinate by coordinate.
            clamp(next);
            double nextCost = cost(next);
            // Only a strict improvement is accepted; an equal cost raises the damping.
            if (nextCost < cost)
            {
                // An improvement below the tolerance counts as a stall, and a larger one resets
                // the count. With tolerance 0 no stall is ever counted, so only the damping or
                // evaluation limit ends the loop.
                stalls = cost - nextCost < tolerance ? stalls + 1 : 0;
                x = next;
                cost = nextCost;
                result = x.clone();
                lambda = Math.max(lambda / 10, 1e-12);
            }
            else
            {
                lambda *= 10;
            }
        }
    }

    private double[] clamp(double[] x)
    {
        for (int i = 0; i < x.length; i++)
        {
            // A null array leaves that side unbounded; a given array needs an entry for every
            // parameter.
            if (lower != null)
                x[i] = Math.max(lower[i], x[i]);
            if (upper != null)
                x[i] = Math.min(upper[i], x[i]);
        }
        return x;
    }

    private double[] residual(double[] x)
    {
        double[] values = new double[target.length];
        objective.computeValue(x, values);
        for (int i = 0; i < values.length; i++)
            values[i] -= target[i];
        return values;
    }

    private double cost(double[] x)
    {
        double sum = 0;
        for (double r : residual(x))
            sum += r * r;
        return sum;
    }
}
