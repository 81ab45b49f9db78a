/*
 * Fits a penalized cubic B-spline to a sampled series and chooses the smoothing weight by
 * generalized cross-validation (GCV). smooth builds a uniform knot vector, the matrix of basis
 * values at the integer sample positions and a second-order difference matrix over the spline
 * coefficients. searchLambda then runs a golden-section search over the weight and calls
 * smoothWithLambda twice per step. smoothWithLambda forms the hat matrix, solves a stacked system
 * for the coefficients and scores them. The caller's matrix h is passed unchanged through every
 * solve.
 */
package bratenia.utils.math;

import bratenia.utils.Stopwatch;
import bratenia.utils.logging.Log;

import java.util.HashMap;
import java.util.Map;

import org.ejml.simple.SimpleMatrix;

public class SplineSmoother
{

    /**
     * B-spline basis function of the given degree (Cox-de Boor recursion)
     *
     * @param index index of the basis function
     * @param degree degree of the spline
     * @param x the point at which the function is evaluated
     * @param knots the knot vector
     */
    public static double basisFunction(int index, int degree, double x,
                                       double[] knots)
    {
        // The recursion bottoms out here; each higher degree blends two basis functions of one
        // degree lower, so a degree-d function is nonzero only between knots[index] and
        // knots[index+d+1].
        if (degree == 0)
        {
            // the last non-empty interval also holds the final knot
            if ((knots[index] <= x) && (x < knots[index + 1])
                    || (knots[index] < x) && (x == knots[index + 1]) && (x == knots[knots.length - 1]))
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        double one = 0;

        // A zero-width knot span would give 0/0, so the term is left at zero; the repeated knots
        // at both ends from uniformKnots depend on this.
        if (knots[index + degree] - knots[index] != 0)
        {
            one = ((x - knots[index]) / (knots[index + degree] - knots[index]))
                    * basisFunction(index, degree - 1, x, knots);
        }

        double two = 0;
        if (knots[index + degree + 1] - knots[index + 1] != 0)
        {
            two = ((knots[index + degree + 1] - x) / (knots[index + degree + 1] - knots[index + 1]))
                    * basisFunction(index + 1, degree - 1, x, knots);
        }

        return one + two;

    }

    /**
     * the difference matrix of order two
     *
     * @param n the number of columns
     */
    public static SimpleMatrix differenceMatrix(int n)
    {
        // Each row holds 1, -2, 1 in three consecutive columns, so D times a coefficient vector
        // gives its second differences; for n = 4 the rows are [1,-2,1,0] and [0,1,-2,1], and n
        // must exceed 2.
        SimpleMatrix result = new SimpleMatrix(n - 2, n);

        for (int row = 0; row < n - 2; row++)
        {
            result.set(row, row, 1);
            result.set(row, row + 1, -2);
            result.set(row, row + 2, 1);
        }

        return result;
    }

    /**
     * generate knots at uniform distances
     *
     * @param interval the distance between knots
     */
    static double[] uniformKnots(int dataLength, double interval)
    {
        // Example: dataLength 100 and interval 5 give 20 + 8 = 28 knots; indices 0 to 4 stay 0,
        // indices 5 to 23 hold 5, 10, ..., 95, and indices 24 to 27 are then overwritten with 99,
        // so each end carries repeated knots.
        int numberOfKnots = (int) (Math.floor(dataLength / interval) + 8);

        Log.info("there are " + numberOfKnots + "knots");

        double[] result = new double[numberOfKnots];
        for (int i = 4; i < numberOfKnots; i++)
        {
            result[i] = (i - 4) * interval;

        }

        result[numberOfKnots - 1] = dataLength - 1;
        result[numberOfKnots - 2] = dataLength - 1;
        result[numberOfKnots - 3] = dataLength - 1;
        result[numberOfKnots - 4] = dataLength - 1;

        return result;
    }

    public static SimpleMatrix buildBasisMatrix(int dataLength, int degree,
                                                double interval)
    {
        double[] knots = uniformKnots(dataLength, interval);

        // A knot vector of length K supports K - degree - 1 basis functions; 28 knots at degree 3
        // give 24 columns, and the largest knot index read, i + degree + 1, is exactly the last
        // one.
        int m = knots.length - (degree + 1);

        SimpleMatrix result = new SimpleMatrix(dataLength, m);

        Log.info("number of basis functions= " + m);
        Log.info("A has dimensions " + dataLength + "x" + m);

        for (int t = 0; t < dataLength; t++)
        {
            for (int i = 0; i < m; i++)
            {
                result.set(t, i, basisFunction(i, degree, t, knots));
            }
        }

        return result;
    }

    public static Map<String, Object> smoothWithLambda(double lambda,
                                                       SimpleMatrix y, SimpleMatrix h, SimpleMatrix a, SimpleMatrix d)
    {
        // D'D
        SimpleMatrix DTD = d.transpose().mult(d);

        int m = a.getNumRows();

        SimpleMatrix i = SimpleMatrix.identity(m);

        // temp = (A'A + m*lambda*D'D)^-1 A' maps data to penalized coefficients, with m the sample
        // count scaling the penalty; the sum must be invertible.
        SimpleMatrix temp = a.transpose().mult(a).plus(DTD.scale(m * lambda)).invert()
                .mult(a.transpose());

        // the influence or hat matrix of the linear system
        SimpleMatrix H = a.mult(temp);

        // d is reassigned to sqrt(m*lambda) * D * temp, and concatRows stacks these rows below I -
        // H, so the system's residual has a fit part and a penalty part.
        d = d.scale(Math.sqrt(m * lambda)).mult(temp);

        SimpleMatrix stacked = i.minus(H).concatRows(d);

        SimpleMatrix temp2 = stacked.mult(h);

        SimpleMatrix rhs = stacked.mult(y);

        // On a non-square EJML matrix solve returns a least-squares solution; stacked has
        // dataLength columns and dataLength plus D's row count rows.
        SimpleMatrix coefficients = temp2.solve(rhs);

        // residual sum of squares
        double RSS = m
                * (rhs.minus(temp2.mult(coefficients)).extractMatrix(0, m, 0, 1).elementPower(2))
                .elementSum();

        // trace of I - H
        double traced = i.minus(H).trace();

        // RSS sums squared residuals over the first m rows only, the I - H block, times m;
        // dividing by trace(I - H) squared gives the score that searchLambda minimises.
        Double GCV = RSS / (traced * traced);

        Map<String, Object> result = new HashMap<>();

        result.put("gcv", GCV);
        result.put("solution", coefficients);

        return result;
    }

    public static Map<String, Object> searchLambda(double data[], SimpleMatrix h, SimpleMatrix a,
                                                   SimpleMatrix d)
    {
        // golden section fraction
        double phi = 0.3819;

        // phi = 0.3819 is about 1 - 0.6181, so the probes sit at 38.19% and 61.81% of the bracket;
        // the search never leaves [0, 0.1].
        double lambdaLeft = 0, lambdaRight = 0.1;

        double errorTolerance = 0.0000001;

        double gapSize;

        double lambdaOne, lambdaTwo;
        int numIterations = 0;

        SimpleMatrix y = new SimpleMatrix(data);

        SimpleMatrix temp = h.solve(y);
        temp.print();

        Map<String, Object> GCV1;

        do
        {
            numIterations += 1;

            lambdaOne = lambdaLeft * (1 - phi) + lambdaRight * phi;
            lambdaTwo = lambdaLeft * phi + lambdaRight * (1 - phi);

            // golden section search
            GCV1 = smoothWithLambda(lambdaOne, y, h, a, d);
            Map<String, Object> GCV2 = smoothWithLambda(lambdaTwo, y, h, a, d);

            // For a unimodal GCV, a larger score at the left probe puts the minimum right of
            // lambdaOne, so the left end moves up; otherwise the right end moves down to
            // lambdaTwo.
            if ((double) (GCV1.get("gcv")) > (double) GCV2.get("gcv"))
            {
                lambdaLeft = lambdaOne;
            }
            else
            {
                lambdaRight = lambdaTwo;
            }

            // The probe gap is 0.2362 times the bracket width, starting at 0.02362; shrinking by
            // 0.618 per step it first drops below 1e-7 on iteration 27, each iteration costing two
            // full solves.
            gapSize = lambdaTwo - lambdaOne;

        } while (gapSize > errorTolerance);

        Log.info("\nfinished with lambda one= " + lambdaOne + "   number of iterations= "
                + numIterations);

        // The map returned is the last left-probe result with its "gcv" and "solution" entries,
        // not the best of all probes.
        return GCV1;
    }

    public static SimpleMatrix smooth(SimpleMatrix h, double[] data)
    {
        // Knots every 5 samples with degree 3 give a cubic spline; D has two fewer rows than A has
        // columns.
        final int interval = 5;
        // the B-spline basis matrix
        SimpleMatrix A = buildBasisMatrix(data.length, 3, interval);
        Log.info("dimensions of matrix A= ");
        A.printDimensions();

        // the difference matrix of order two
        SimpleMatrix D = differenceMatrix(A.getNumCols());
        Log.info("dimensions of matrix D= ");
        D.printDimensions();

        Stopwatch stopwatch = new Stopwatch();

        Map<String, Object> out = searchLambda(data, h, A, D);

        Log.info("system solved in " + stopwatch.elapsedMillis() + " ms");
        stopwatch.stop();

        SimpleMatrix smoothCoefficients = (SimpleMatrix) out.get("solution");
        Log.info("optimized linear coefficients=");
        smoothCoefficients.print();

        return smoothCoefficients;
    }
}
