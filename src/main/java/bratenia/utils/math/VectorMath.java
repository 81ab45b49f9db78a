/*
 * Static numeric helpers on double arrays: powers of two, sums, means and sample standard
 * deviations over index spans, min/max ranges with optional excluded spans, and decimal rounding
 * through BigDecimal. It also builds a banded second-difference penalty matrix, computes an
 * iteratively clipped mean, norms, masked selections and block sums, and writes vectors as binary
 * doubles. The span methods mean, standardDeviation, meanOfWindowedStdDevs, sum and the
 * three-argument sumOfSquares share one convention: start and end are inclusive, and -1 for both
 * means the whole array. meanOfWindowedStdDevs feeds clippedMean, which relies on mean and
 * standardDeviation. Every write method funnels into writeBinaryVectorAppend.
 */
package bratenia.utils.math;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import bratenia.utils.io.PathUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.ranges.IntRange;
import bratenia.utils.range.Range;

import no.uib.cipr.matrix.LowerSymmBandMatrix;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.math4.legacy.stat.descriptive.moment.Variance;

public final class VectorMath
{
    /**
     * The constructor throws, so even a reflective call cannot produce an instance.
     */
    private VectorMath()
    {
        throw new UnsupportedOperationException();
    }

    public static boolean isPowerOfTwo(long n)
    {
        // Negative input is never a power of two.
        if (n < 0)
            return false;
        // The exponent is log2(n) rounded and then checked by a shift: 8 gives 3 and 1<<3 equals
        // 8, while 12 gives 3.585, rounded to 4, and 16 differs from 12. For 0 the log is negative
        // infinity, which rounds to Long.MIN_VALUE, and the shift uses only its low six bits, so
        // 1<<0 = 1 and 0 yields false.
        long pow = (long) Math.round(Math.log(n) / Math.log(2));
        return n == (1l << pow);
    }

    public static long nextPowerOfTwo(long n)
    {
        long nextPow;
        // Negative input gives 1, and so does 0: ceil of negative infinity casts to
        // Long.MIN_VALUE, whose shift count reduces to 0. Otherwise the exponent is rounded up,
        // e.g. 12 gives ceil(3.585) = 4 and thus 16.
        if (n < 0)
            nextPow = 1;
        else if (VectorMath.isPowerOfTwo(n))
            nextPow = n;
        else
        {
            double exp = Math.log(n) / Math.log(2);

            nextPow = 1L << (long) Math.ceil(exp);
        }
        return nextPow;
    }

    public static int nextPowerOfTwo(int n)
    {
        // The long result is narrowed; for n above 2^30 the result 2^31 does not fit in an int and
        // the cast turns it into Integer.MIN_VALUE.
        return (int) nextPowerOfTwo((long) n);
    }

    public static double mean(double... values)
    {
        return mean(values, -1, -1);
    }

    public static double mean(double[] values, int start, int end)
    {
        // Only the pair (-1, -1) selects the whole array; any other pair is used as inclusive
        // indices as given.
        if ((start == -1) && (end == -1) && (values != null))
        {
            start = 0;
            end = values.length - 1;
        }

        double mean = 0;
        // Null or empty input gives 0; otherwise the span's sum is divided by its element count
        // end - start + 1.
        if ((values != null) && (values.length > 0))
            mean = sum(values, start, end) / (end - start + 1);

        return mean;
    }

    /**
     * Compute the standard deviation of the entire set of values.
     */
    public static double standardDeviation(double... values)
    {
        return standardDeviation(values, -1, -1);
    }

    /**
     * Compute the standard deviation of a subset of the vector.
     */
    public static double standardDeviation(double[] values, int start, int end)
    {
        if ((start == -1) && (end == -1) && (values != null))
        {
            start = 0;
            end = values.length - 1;
        }

        double sigma = 0;
        // The size check looks at the whole array, so null or one-element arrays give 0, but a
        // one-element span of a longer array divides 0 by 0 and yields NaN.
        if ((values != null) && (values.length > 1))
        {
            double mu = mean(values, start, end);
            for (int i = start; i <= end; i++)
                sigma += Math.pow(mu - values[i], 2);
            // Dividing by end - start, one less than the count, gives the sample standard
            // deviation: {1, 2, 3} has mean 2 and squared deviations summing to 2, and sqrt(2 / 2)
            // = 1.
            sigma = Math.sqrt(sigma / (end - start));
        }
        return sigma;
    }

    /**
     * Clipped mean of the standard deviations of overlapping windows whose
     * mask values are all positive.
     */
    public static double meanOfWindowedStdDevs(double[] values, double[] mask,
                                               int start, int end, int winSize)
    {
        ArrayList<Double> listOfStdDev = new ArrayList<Double>();

        if ((start == -1) && (end == -1) && (values != null))
        {
            start = 0;
            end = values.length - 1;
        }
        // Variance(true) is bias-corrected; with the mask passed as weights, evaluate returns a
        // weighted variance over the window.
        Variance variance = new Variance(true);
        // Windows start winSize - 1 apart, so neighbours share one sample, e.g. starts 0, 4, 8 for
        // winSize 5; winSize must be at least 2 or i never advances.
        for (int i = start; i <= end; i += winSize - 1)
        {
            double varValue = 0.0;
            // A window is kept only when i + winSize <= end, so its last index is at most end - 1;
            // later starts are skipped, not shortened.
            if (i + winSize > end)
            {
                continue;
            }
            int valid = 0;
            for (int j = i; j < i + winSize; j++)
            {
                if (mask[j] > 0.0)
                {
                    valid += 1;
                }
            }
            // A window with any non-positive mask entry contributes nothing.
            if (valid == winSize)
            {
                varValue = variance.evaluate(values, mask, i, winSize);
                listOfStdDev.add(Math.sqrt(varValue));
            }

        }
        // Deviations are clipped at 2 standard deviations for at most size - 1 passes; with no
        // valid window the list is empty and clippedMean returns 0.
        return VectorMath.clippedMean(listOfStdDev, 2.0, listOfStdDev.size() - 1);
    }

    public static double sum(double... values)
    {
        return sum(values, -1, -1);
    }

    public static double sum(double[] values, int start, int end)
    {
        if ((start == -1) && (end == -1) && (values != null))
        {
            start = 0;
            end = values.length - 1;
        }

        double sum = 0;
        // Null or empty input gives 0 whatever start and end are; otherwise out-of-range indices
        // throw ArrayIndexOutOfBoundsException.
        if ((values != null) && (values.length > 0))
        {
            for (int sample = start; sample <= end; sample++)
            {
                sum += values[sample];
            }
        }
        return sum;
    }

    public static double sumOverSpan(double[] values, IntRange window)
    {
        // The window's upper bound becomes sum's inclusive end.
        return VectorMath.sum(values, window.lower(), window.upper());
    }

    public static double dotProduct(double[] a, double[] b)
    {
        // The length check runs only with assertions enabled; without it a shorter b throws
        // ArrayIndexOutOfBoundsException, and any extra entries of b are ignored.
        assert b.length == a.length;
        double sum = 0.0;
        for (int i = 0; i < a.length; i++)
            sum += a[i] * b[i];
        return sum;
    }

    public static Range range(double... x)
    {
        return range(x, 0, x.length - 1);
    }

    public static Range range(double[] x, int startIdx, int endIdx)
    {
        Preconditions.checkNotNull(x);
        // An empty array is rejected even when the index span is empty; endIdx is inclusive.
        Preconditions.checkArgument(x.length > 0);

        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        double val;
        for (int ii = startIdx; ii <= endIdx; ii++)
        {
            val = x[ii];
            // NaN compares false against both min and max, so without this check it would be
            // skipped silently.
            Preconditions.checkArgument(!Double.isNaN(val));
            if (val < min)
                min = val;
            if (val > max)
                max = val;
        }
        // With startIdx > endIdx the loop never runs and Range receives +infinity and -infinity;
        // rangeExcluding does the same when every position is excluded.
        return new Range(min, max);
    }

    public static Range rangeExcluding(double[] x, int startIdx, int endIdx,
                                       Collection<IntRange> exclusions)
    {
        Preconditions.checkNotNull(x);
        Preconditions.checkArgument(x.length > 0);

        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        double val;

        // The flags cover the whole array; each exclusion is first clipped to [startIdx, endIdx],
        // and a null intersection means it lies outside and marks nothing.
        final boolean[] exclude = new boolean[x.length];
        exclusions.forEach(e ->
        {
            final IntRange ex = e.intersect(new IntRange(startIdx, endIdx));
            if (ex != null)
                for (int ii : ex)
                    exclude[ii] = true;
        });

        for (int ii = startIdx; ii <= endIdx; ii++)
        {
            if (!exclude[ii])
            {
                val = x[ii];
                Preconditions.checkArgument(!Double.isNaN(val));
                if (val < min)
                    min = val;
                if (val > max)
                    max = val;
            }
        }
        return new Range(min, max);
    }

    public static double roundHalfUp(double value, int numDecimalPlaces)
    {
        // A negative place count is rejected; infinities and NaN, which BigDecimal cannot hold,
        // are returned unchanged.
        if (numDecimalPlaces < 0)
            throw new IllegalArgumentException();

        if (Double.isInfinite(value) || Double.isNaN(value))
            return value;
        // Double.toString gives the shortest decimal form: 2.675 is stored as 2.67499999..., so
        // new BigDecimal(2.675) would round to 2.67, while the string "2.675" rounds half up to
        // 2.68.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(numDecimalPlaces, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static double ceilTo(double value, int maxNumSigDigits)
    {

        if (Double.isInfinite(value) || Double.isNaN(value))
            return value;
        BigDecimal bd = new BigDecimal(Double.toString(value));
        // roundToScale keeps maxNumSigDigits digits after the decimal point and rounds toward
        // positive infinity: ceilTo(123.456, 1) is 123.5 and ceilTo(-123.456, 1) is -123.4.
        bd = roundToScale(bd, maxNumSigDigits, false);

        return bd.doubleValue();
    }

    public static double floorTo(double value, int maxNumSigDigits)
    {

        if (Double.isInfinite(value) || Double.isNaN(value))
            return value;
        BigDecimal bd = new BigDecimal(Double.toString(value));
        // Rounds toward negative infinity: floorTo(123.456, 1) is 123.4 and floorTo(-0.1234, 2) is
        // -0.13.
        bd = roundToScale(bd, maxNumSigDigits, true);

        return bd.doubleValue();
    }

    private static BigDecimal roundToScale(BigDecimal num, int maxNumSigDigits, boolean floor)
    {
        if ((maxNumSigDigits < 0) || (num == null))
            throw new IllegalArgumentException();

        // MathContext precision counts every significant digit, so the integer part's digit count
        // (left at 0 when that part is 0) is added to the requested places; 123.456 with 1 place
        // gives 3 + 1 = 4.
        int numDigAfterDecimalPt = 0;

        BigDecimal numeric = num;

        BigInteger numValBeforeDecPt = numeric.toBigInteger();

        if (!numValBeforeDecPt.equals(new BigInteger("0")))
            numDigAfterDecimalPt = new BigDecimal(numValBeforeDecPt).precision();

        numDigAfterDecimalPt += maxNumSigDigits;

        BigDecimal rounded;
        if (numDigAfterDecimalPt == 0)//only happens if maxNumSigDigits is 0 and the integer value before the decimal pt is 0.
        {
            // MathContext precision 0 means unlimited, so this case is decided by sign alone: a
            // positive fraction floors to 0 and ceils to 1, a negative one floors to -1 and ceils
            // to 0.
            switch (numeric.signum())
            {
                case 0:
                    rounded = new BigDecimal("0");
                    break;
                case -1:
                    rounded = (floor ? new BigDecimal("-1") : new BigDecimal("0"));
                    break;
                case 1:
                    rounded = (floor ? new BigDecimal("0") : new BigDecimal("1"));
                    break;
                default:
                    throw new RuntimeException();
            }
        }
        else
        {
            if (numValBeforeDecPt.equals(new BigInteger("0")))
            {
                // The integer part is 0: shift the magnitude by one so that the
                // precision counts the digits after the decimal point.
                // Subtraction handles -0.xxxx, addition handles 0.xxxx.
                if (numeric.signum() < 0)
                    numeric = numeric.subtract(BigDecimal.ONE);
                else
                    numeric = numeric.add(BigDecimal.ONE);

                // Example: 0.1234 with 2 places becomes 1.1234 at precision 3, ceiling gives 1.13
                // and the step below returns 0.13; flooring -0.1234 goes through -1.1234 and -1.13
                // to -0.13.
                numDigAfterDecimalPt += 1;
            } // else do nothing
            if (floor)
                rounded = numeric.round(new MathContext(numDigAfterDecimalPt, RoundingMode.FLOOR));
            else
                rounded = numeric.round(new MathContext(numDigAfterDecimalPt, RoundingMode.CEILING));

            // The rounded value's sign picks the direction, and a carry survives: ceiling 0.999 to
            // 2 places goes through 1.999 and 2.00 and comes back as 1.00.
            if (numValBeforeDecPt.equals(new BigInteger("0")))
            {
                // now undo the subtraction or addition.
                if (rounded.signum() < 0)
                    rounded = rounded.add(BigDecimal.ONE);
                else
                    rounded = rounded.subtract(BigDecimal.ONE);
            }
        }
        return rounded;
    }

    /**
     * @param dim The dimension of the penalty matrix.
     * @return The LowerSymmBandMatrix with 2 lower diagonals.
     */
    public static LowerSymmBandMatrix createPenaltyMatrix(int dim)
    {
        // The matrix equals D'D for the (dim - 2) x dim matrix from
        // SplineSmoother.differenceMatrix: diagonal 1, 5, 6, ..., 6, 5, 1, first subdiagonal -2,
        // -4, ..., -4, -2, second subdiagonal all 1; only the lower band is stored, and symmetry
        // supplies the upper half.
        LowerSymmBandMatrix penaltyMatrix = new LowerSymmBandMatrix(dim, 2);
        penaltyMatrix.set(0, 0, 1);
        penaltyMatrix.set(1, 0, -2);
        penaltyMatrix.set(1, 1, 5);
        // Rows 2 to dim - 3 are interior, and the two rows at each end are set outside the loop;
        // dim must be at least 4 or negative indices occur, and at dim 4 the loop is skipped and
        // the end rows alone give the full product.
        for (int rowNum = 2; rowNum < dim - 2; rowNum++)
        {
            penaltyMatrix.set(rowNum, rowNum - 2, 1);
            penaltyMatrix.set(rowNum, rowNum - 1, -4);
            penaltyMatrix.set(rowNum, rowNum, 6);
        }
        penaltyMatrix.set(dim - 2, dim - 4, 1);
        penaltyMatrix.set(dim - 2, dim - 3, -4);
        penaltyMatrix.set(dim - 2, dim - 2, 5);
        penaltyMatrix.set(dim - 1, dim - 3, 1);
        penaltyMatrix.set(dim - 1, dim - 2, -2);
        penaltyMatrix.set(dim - 1, dim - 1, 1);
        return penaltyMatrix;
    }

    /**
     * Computes an iteratively clipped mean. At each iteration, values further
     * than cutoff * standardDeviation from the mean are excluded
     *
     * @param values An array of Doubles. Excluded values are removed from this
     * list.
     * @param cutoffNumberOfStandardDeviations The number of standard deviations
     * above and below which to exclude values.
     * @param maxIterations The maximum number of iterations
     *
     * @return The mean computed in the last iteration.
     */
    public static double clippedMean(ArrayList<Double> values,
                                     double cutoffNumberOfStandardDeviations, Integer maxIterations)
    {
        int numRemaining = values.size();
        double resultingMean = 0;

        int numIterations = 0;
        boolean stillClipping = true;
        boolean valuesExcluded = true;
        // At least one pass always runs, so an empty list gives 0 from mean.
        while (stillClipping)
        {
            numIterations++;

            double[] valuesArray = Doubles.toArray(values);
            resultingMean = VectorMath.mean(valuesArray);
            double sd = VectorMath.standardDeviation(valuesArray);
            final Range filteredRange = new Range(resultingMean
                    - cutoffNumberOfStandardDeviations * sd,
                    resultingMean + cutoffNumberOfStandardDeviations * sd);

            // Each pass uses the mean and sample deviation of what is left and removes from the
            // caller's own list every value outside mean ± cutoff * sd; e.g. {1, 2, 3, 100} with
            // cutoff 1 has mean 26.5 and sd about 49.0, so 100 is dropped.
            values.removeIf(val -> !filteredRange.contains(val));

            // Clipping stops when a pass removes nothing or after maxIterations passes; the mean
            // returned is the one computed at the start of the last pass, before its removals.
            valuesExcluded = (numRemaining == values.size() ? false : true);
            numRemaining = values.size();
            stillClipping = (numIterations < maxIterations) && valuesExcluded;
        }
        return resultingMean;
    }

    public static double norm(double[] vector)
    {
        return Math.sqrt(sumOfSquares(vector));
    }

    public static double sumOfSquares(double vector[])
    {
        double sum = 0;
        for (int i = 0; i < vector.length; i++)
            sum += vector[i] * vector[i];
        return sum;
    }

    public static double sumOfSquares(double[] values, int start, int end)
    {
        // Same span convention as sum: (-1, -1) means the whole array, and null or empty input
        // gives 0.
        if ((start == -1) && (end == -1) && (values != null))
        {
            start = 0;
            end = values.length - 1;
        }

        double sum = 0;
        if ((values != null) && (values.length > 0))
        {
            for (int i = start; i <= end; i++)
                sum += values[i] * values[i];
        }
        return sum;
    }

    public static void fill(double[] arr, double val)
    {
        for (int i = 0; i < arr.length; i++)
            arr[i] = val;
    }

    public static double[] normalizedRange(double[] input, int startIdx,
                                           int stopIdx)
    {
        // The output has stopIdx - startIdx + 1 entries, scaled by the Euclidean norm of that span
        // alone: {3, 4} becomes {0.6, 0.8}.
        double[] output = new double[stopIdx - startIdx + 1];

        double sumSq = 0;
        // calculate the norm
        for (int i = startIdx; i <= stopIdx; i++)
            sumSq += (input[i] * input[i]);
        // An all-zero span makes invNorm infinite, and each output is then 0 * infinity, which is
        // NaN.
        double invNorm = 1 / Math.sqrt(sumSq);

        // normalize values
        int oldIdx = startIdx;
        for (int newIdx = 0; newIdx < output.length; newIdx++)
        {
            output[newIdx] = input[oldIdx] * invNorm;
            oldIdx++;
        }
        return output;
    }

    public static int indexOfMin(double[] vector)
    {
        assert vector != null;

        // Strict comparison keeps the first index on ties; an empty array throws at vector[0], and
        // a NaN at index 0 is never replaced because every comparison with it is false.
        int result = 0;
        double smallestValue = vector[0];
        for (int i = 1; i < vector.length; i++)
        {
            if (vector[i] < smallestValue)
            {
                result = i;
                smallestValue = vector[i];
            }
        }
        return result;
    }

    public static int indexOfMax(double[] vector)
    {
        assert vector != null;

        // The same rules as indexOfMin with the comparison reversed; smallestValue here holds the
        // largest value seen.
        int result = 0;
        double smallestValue = vector[0];
        for (int i = 1; i < vector.length; i++)
        {
            if (vector[i] > smallestValue)
            {
                result = i;
                smallestValue = vector[i];
            }
        }
        return result;
    }

    public static void scaleInPlace(double[] vector, double scalar)
    {
        for (int i = 0; i < vector.length; i++)
            vector[i] *= scalar;
    }

    public static double[] selectMasked(double[] vals, double[] mask)
    {
        // Mask entries are expected to be 0 or 1: the output length is the mask sum cut to an int,
        // while only entries exactly equal to 1 are copied, in order.
        double numMasked = 0;
        for (int i = 0; i < vals.length; i++)
        {
            numMasked += mask[i];
        }
        double[] selectedArray = new double[(int) numMasked];
        int counter = 0;
        for (int i = 0; i < vals.length; i++)
        {
            if (mask[i] == 1)
            {
                selectedArray[counter++] = vals[i];
            }
        }
        return selectedArray;

    }

    public static double[] blockSums(double[] in, int blockSize)
    {
        final int arrayLen = in.length;
        // The last block may be short: 10 values with blockSize 4 give ceil(2.5) = 3 sums over
        // [0,4), [4,8) and [8,10).
        final int numberOfBlocks = (int) Math.ceil((double) arrayLen / blockSize);
        final double[] sums = new double[numberOfBlocks];

        for (int ii = 0; ii < numberOfBlocks; ii++)
        {
            final int start = ii * blockSize;
            final int end = Math.min(start + blockSize, arrayLen);
            double sum = 0;
            for (int jj = start; jj < end; jj++)
                sum += in[jj];
            sums[ii] = sum;
        }
        return sums;
    }

    public static ComplexValue[] zip(double[] a, double[] b)
    {
        assert (a.length == b.length);

        // Pairs by index, with a giving real parts and b imaginary parts; the length check is only
        // an assert.
        ComplexValue[] result = new ComplexValue[a.length];
        for (int i = 0; i < a.length; i++)
        {
            result[i] = new ComplexValue(a[i], b[i]);
        }
        return result;

    }

    public static void writeBinaryVector(double[] vector, Path outputFile,
                                         boolean numbersAreBigEndian, boolean append)
    {
        // IOException is logged rather than thrown, so the caller gets no sign of a failed write.
        try
        {
            writeBinaryVectorAppend(vector, outputFile.toString(),
                    numbersAreBigEndian, append);
        }
        catch (IOException ex)
        {
            Log.error("could not write the binary vector", ex);
        }
    }

    public static void writeBinaryVectorToFile(double[] x, String absoluteFilename,
                                               boolean numbersAreBigEndian) throws IOException
    {
        final Path file = Paths.get(absoluteFilename);
        // The PathUtils.parentDirectory result must be non-null, and x must be non-null and
        // non-empty.
        Preconditions.checkNotNull(absoluteFilename);
        Preconditions.checkNotNull(PathUtils.parentDirectory(file));
        Preconditions.checkNotNull(x);
        Preconditions.checkArgument(x.length > 0);
        try
        {
            // Opens without append, so an existing file is truncated; file-not-found and encoding
            // errors are logged, and other IOExceptions reach the caller.
            writeBinaryVectorAppend(x, absoluteFilename, numbersAreBigEndian, false);
        }
        catch (FileNotFoundException ex)
        {
            Log.error("Could not write to ", ex);
        }
        catch (UnsupportedEncodingException ex)
        {
            Log.error("Bad encoding", ex);
        }
    }

    public static void writeBinaryVectorAppend(double[] x, String absoluteFilename,
                                               boolean numbersAreBigEndian, boolean append) throws IOException
    {
        final Path file = Paths.get(absoluteFilename);
        Preconditions.checkNotNull(absoluteFilename);
        Preconditions.checkNotNull(PathUtils.parentDirectory(file));
        Preconditions.checkNotNull(x);
        Preconditions.checkArgument(x.length > 0);
        // Try-with-resources closes the streams in reverse order, flushing the buffer before the
        // file closes; append false truncates the file. File-not-found is logged and swallowed,
        // and other IOExceptions propagate.
        try (final FileOutputStream outStream = new FileOutputStream(absoluteFilename, append);
             final BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
             final DataOutputStream out = new DataOutputStream(bufStream))
        {
            double val;
            for (int ii = 0; ii < x.length; ii++)
            {
                val = x[ii];
                // DataOutputStream writes big-endian, and EndianUtils.writeSwappedDouble writes
                // the same 8 bytes in little-endian order.
                if (!numbersAreBigEndian)
                    EndianUtils.writeSwappedDouble(out, val);
                else
                    out.writeDouble(val);
            }
        }
        catch (FileNotFoundException ex)
        {
            Log.error("Could not write to ", ex);
        }
        catch (UnsupportedEncodingException ex)
        {
            Log.error("Bad encoding", ex);
        }
    }

    public static void writeBinaryPairs(ComplexValue[] a, Path outputFile)
    {
        assert (a != null);
        assert (a.length > 0);

        // The layout is planar, not interleaved: all real parts come first, then all imaginary
        // parts, so three values give r0, r1, r2, i0, i1, i2.
        double[] wccData = new double[a.length * 2];
        for (int i = 0; i < a.length; i++)
        {
            wccData[i] = a[i].getReal();
            wccData[i + a.length] = a[i].getImaginary();
        }
        try
        {
            // Written little-endian, replacing any existing file.
            writeBinaryVectorToFile(wccData, outputFile.toString(), false);
        }
        catch (IOException ex)
        {
            Log.error("could not write the binary vector", ex);
        }
    }
}
