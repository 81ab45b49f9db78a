package bratenia.ccma.cluster;

import bratenia.ccma.core.analysis.model.peaks.ModelParams;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.data.spectrum.autophase.Estimator;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.desktop.PeakMath;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ExpressionException;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.progress.ProgressTracker;
import bratenia.utils.ranges.IntRange;
import bratenia.utils.range.Range;
import bratenia.utils.math.VectorMath;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math4.legacy.exception.MaxCountExceededException;
import org.apache.commons.math4.legacy.linear.RealMatrix;

/**
 * Fits a spectrum to a cluster of peaks with fixed PPM position offsets. Cluster can optionally have a scale factor for
 * concentration and an offset for position.
 */
public class ClusterFitter
{
    private double frequency;
    
    private Spectrum spectrum;

    private double[] params = null;

    private IntRange range = null;

    private CancelCheck stopCondition = null;

    /**
     * Sets the default number of evaluations allowed.
     */
    private int maxEvaluations = 500;

 
    /**
     * Precomputed intensity, position and width of one peak of the cluster.
     */
    private class Sample
    {
        // intensity before scaling
        public final double intensity;

        // position in points relative to the start of the fitted range
        public final double position;

        // width in points, added to the fitted width
        public final double width;

        public Sample(final double intensity, final double position, final double width)
        {
            // Negative sample weights are rejected. The exception is not an ExpressionException,
            // so it escapes the forEachSample callback and propagates out of fit().
            if (intensity < 0) { throw new IllegalArgumentException(); }
            this.intensity = intensity;
            this.position = position;
            this.width = width;
        }
    }

    /**
     * The peaks of the cluster being fitted.
     */
    List<Sample> points = Lists.newLinkedList();

    // bounds of the fitted parameters
    private double[] lowerBounds = null;
    private double[] upperBounds = null;

    AlignmentSettings cluster = null;
    int peakIndex = -1;

    protected static double positionTolerance = 0.003;


    // enables debug logging
    private boolean verbose = false;

    /**
     * Performs the fitting of the peak positions.
     *
     * @param cluster the cluster specifying the peak offsets and concentration scalings
     * @param peakIndex the index of the peak to fit
     * @param spectrum Spectrum to fit
     * @param stop used to request premature termination
     * @param progress to track progress
     * @return an array with three entries [w, a, p], where w = width, a = amplitude, and p = position, or null if the
     * fit was cancelled or failed
     */
    public double[] fit(
            final AlignmentSettings cluster,
            final int peakIndex ,
            final Spectrum spectrum,
            final CancelCheck stop,
            ProgressMonitor progress)
    {
        if (spectrum == null) { 
            Log.info("spectrum is null!");
            throw new IllegalArgumentException();  }

        this.spectrum = spectrum;
        this.peakIndex = peakIndex;
        
        this.frequency = spectrum.getFrequency();

        this.cluster = cluster;

        // make a copy of the spectrum so we can safely divide it
        double[] actual = spectrum.getData().clone();

        // result of the fit
        double [] targetData = new double[3];
    
    
        // scale the data by the frequency
        VectorMath.scaleInPlace(actual, 1 / this.frequency);

        // note starting/ending offset into the spectrum
        range = PeakAnalysis.toSampleRange(cluster.getRegion(peakIndex, true).widen(-0.005, 0.005), RangeUnit.PPM, RangeUnit.PTS, spectrum).
            intersect(new Range(0.0, actual.length - 1)).toIntRange();
        
        if (range==null)   //This means that the chosen peak region is null or the range does not intersect with the spectrum
        {  
            throw new IllegalArgumentException("bad range " + range); 
        }
        
        if (progress == null) progress = ProgressMonitor.NONE;
        
        if (stop == null) 
        {
            stopCondition = CancelCheck.NONE;
        }
        else 
        {
            if (stop.isCancelled()) { return null; }
            stopCondition = stop; 
        }

 
        // chop out for just the range we are fitting
        final int fitLength = range.length();
        final double[] fitTarget = new double[fitLength];

        // fitTarget[0] is spectrum point range.lower(). Sample positions below are taken relative
        // to the same lower bound, so both use one index origin.
        for (int k = 0; k < fitLength; ++k) 
        {
                int start = range.lower();
                fitTarget[k] = actual[k + start];
        }

        Log.debug(verbose, "number of points to fit= " + fitLength);

        
        // Parameters are [w, a, p].
        params = new double[3];

        lowerBounds = new double[params.length];
        upperBounds = new double[params.length];

        // set the width; it can range from 0.1 to 5
        params[0] = spectrum.getLineWidth() / this.spectrum.getPointSpacing();
        lowerBounds[0] = 0.1;
        upperBounds[0] = 5.0;

        // make a copy of the cluster so we can avoid setting the scale in the real cluster
        AlignmentSettings workingCluster = new AlignmentSettings(cluster);

        // lock down the range for this peak
        final double nominalCenter = workingCluster.getPosition(peakIndex);
        Log.debug(verbose, "current center= " + nominalCenter);
        // The peak may move at most 0.005 either side of its current position. This matches the
        // widening applied to the fitted region.
        workingCluster.setLowerBound(peakIndex, Expression.constant(nominalCenter - 0.005));
        workingCluster.setUpperBound(peakIndex, Expression.constant(nominalCenter + 0.005));

        // propogate the model
        workingCluster.setOptions(workingCluster.getOptions());

        // get a guess as to the correct scale
        double concentration = Estimator.estimate(spectrum, workingCluster, new ModelParams(workingCluster, spectrum, null, false), peakIndex, 0);
        Log.debug(verbose, "potential concentration from cluster= " + peakIndex + " = " + concentration);

        // set the amplitude.  it can vary between 0.00001 and five times the expected amplitude
        lowerBounds[1] = 0.00001;
        // The start amplitude is the estimate divided by the cluster scale, and the upper bound
        // allows up to five times that start value.
        params[1] = concentration / cluster.getOptions().getScale();
        upperBounds[1] = 5.0 * params[1];
  
        // set the position offset.  bounded by the position tolerance times the sweep width
        params[2] = 0;
        
        //If cluster (complex) is locked, then don't move the peak
        if (cluster.isLocked(peakIndex))
        {
            // With both bounds at 0, the position offset stays at its start value of 0.
            lowerBounds[2] = 0;
            upperBounds[2] = 0;
            Log.info("cluster is locked ! Its position won't be optimized");
        }
        else
        {
            // The offset is limited to the tolerance times the sweep width: a sweep width of 6000
            // gives bounds of -18 to +18.
            lowerBounds[2] = -positionTolerance * this.spectrum.getSweepWidth();
            upperBounds[2] = positionTolerance * this.spectrum.getSweepWidth();      
        }
        
        Log.debug(verbose, "\nStarting with these parameters:");
        for (int i = 0; i < params.length; i++)
        {
            Log.debug(verbose, "param["+i+"]= " + params[i] +"\tlb["+i+"]= " + lowerBounds[i] +"\tupperBounds_["+i+"]= " + upperBounds[i]);  
        }
        
        // Width expressions are evaluated with pphz and ppsw both set to 1.0. The stored width is
        // that value minus 1.0, so an expression evaluating to 1 adds nothing to the fitted width.
        final Map<String, Double> context = new HashMap<String, Double>();
        context.put("pphz", 1.0);
        context.put("ppsw", 1.0);

        points.clear();
        cluster.forEachSample(
            peakIndex,
            (sampleIndex) -> 
            {
                final double samplePpm = cluster.getPeakPosition(peakIndex, sampleIndex);
                // Converted to points and made relative to range.lower(), so it indexes the same
                // array as fitTarget.
                final double position = spectrum.convert(RangeUnit.PPM,RangeUnit.PTS,samplePpm) - (range.lower()) ;
                final Expression expression = cluster.expressionFor(peakIndex, sampleIndex);

                try
                {
                    double width = expression.evaluate(context) - 1.0;
                    final double intensity = cluster.getSampleWeight(peakIndex, sampleIndex);
                    Sample p = new Sample(intensity, position, width);
                    points.add(p);
                }
                catch (ExpressionException e)
                {
                    Log.info("EvaluationException");
                    Log.error(e);
                }
            });

        // The tracker's granularity is one fiftieth of the evaluation limit: 10 for the default
        // 500.
        final ProgressTracker tracker = new ProgressTracker(progress, getMaxEvaluations() / 50);
        Optimizer optimizer = new Optimizer();
        optimizer.setStart(params);
        optimizer.setTarget(fitTarget);
        optimizer.setLowerBounds(lowerBounds);
        optimizer.setUpperBounds(upperBounds);
        optimizer.setObjective(objective);
        optimizer.setGradient(new JacobianFunction(tracker));
        optimizer.setIgnoreWarnings(false);
        optimizer.setMaxEvaluations(maxEvaluations);
        // Convergence is judged relative to the target's size: a sum of squares of 2.0e4 gives a
        // threshold of 0.02.
        optimizer.setConvergence(3, VectorMath.sumOfSquares(fitTarget) * 1.e-6);            

        try
        {
            
            optimizer.optimize();
            targetData = optimizer.getResult();
            Log.debug(verbose, "\nFinished with these optimized values:");
            for (int i = 0; i < params.length; i++)
            {
                Log.debug(verbose, "param["+i+"]= " + targetData[i] +"\tlb["+i+"]= " + lowerBounds[i] +"\tupperBounds_["+i+"]= " + upperBounds[i]);  
            }

            // final update
            progress.setProgress(1.0);
        }
        catch (final FitCancelledException ex)
        {
            Log.info("Aborted algorithm: user cancelled");

            targetData = null;
        }
        catch (final MaxCountExceededException ex)
        {
            Log.info("Aborted algorithm: " + ex.getMessage());
            targetData = null;
        }
        catch (final Throwable th)
        {
            // Every failure, including cancellation and the evaluation limit, ends with a null
            // result rather than a partial fit.
            Log.error(th);
            targetData = null;
        }

        return targetData;
    }

    public int getMaxEvaluations()
    {
        return maxEvaluations;
    }

    /**
     * Compute the objective function.
     */
    Optimizer.Objective objective = new Optimizer.Objective()
    {
        @Override
        public void computeValue(final double[] params, final double[] values)
        {
            VectorMath.fill(values, 0.0);

            // Checked on every evaluation. The exception unwinds the optimizer and is turned into
            // a null result in fit().
            if (stopCondition.isCancelled()) throw new FitCancelledException();

            final double scale = 1.0;

            // The model is additive, so therefore we add in the individual contributions
            for (final Sample sample : points)
            {
                // Each sample's width offset is added to the shared fitted width. The peak
                // function is given half of that sum.
                final double w = (sample.width + params[0]) * scale;
                final double a = sample.intensity * params[1];
                // points are indexed relative to the range; params[2] shifts the whole cluster
                final double p = sample.position + params[2];
                // x is an index into the fitted range, the same index as fitTarget.
                for (int x = 0; x < values.length; ++x)
                {
                    values[x] += PeakMath.peakValue(x, a, p, w / 2);
                }
            }
        }
    };

    /** Computes the Jacobian of the objective function. */
    private class JacobianFunction implements Optimizer.Gradient
    {
         /** Tracks elapsed evaluations for progress reporting. */
        private final ProgressTracker progressTracker;

        private JacobianFunction(final ProgressTracker progress)
        {
            progressTracker = progress;
        }

        @Override
        public void computeJacobian(final double[] params, final RealMatrix j)
        {
            // report progress
            progressTracker.tick();

            j.scalarMultiply(0.0);
            
            final double df2 = 1.0;

            for (final Sample pt : points)
            {
                final double a = pt.intensity;
                final double p0 = pt.position;
                final double w0 = pt.width;

                final double w = w0 + params[0];
                final double w2 = w * w;

                // Row i corresponds to index x = i in the objective.
                for (int i = 0; i < j.getRowDimension(); ++i)
                {
                    final double dp = ((p0 + params[2]) - i);
                    final double fdp2 = dp * dp;
                    final double fw2 = w2 * df2;

                    // These derivatives are those of params[1]·a·w²/(4·dp²+w²), taken with respect
                    // to w, params[1] and the position. They agree with the objective only while
                    // peakValue at half-width w/2 has that form. At dp = 0, j1 equals a. At dp =
                    // w/2, the denominator is 2·w², so j1 is a/2.
                    final double denom = 4.0 * fdp2 + fw2;
                    final double denomSquared = denom * denom;

                    final double j0 = 2.0 * params[1] * df2 * ((a * w) / denom - (a * w2 * w * df2) / denomSquared);
                    final double j1 = a * df2 * w2 / denom;
                    final double j2 = -params[1] * df2 * 8.0 * dp * a * w2 / denomSquared;

                    j.addToEntry(i, 0, j0);
                    j.addToEntry(i, 1, j1);
                    j.addToEntry(i, 2, j2);
                }
            }
        }
    }

    /**
     * A private exception thrown to signal that the user cancelled execution.
     */
    private static class FitCancelledException
            extends RuntimeException
    {
        public FitCancelledException()
        {
        }
    }

}
