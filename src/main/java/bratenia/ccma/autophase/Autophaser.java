/*
 * Estimates zero-order and first-order phase corrections for a spectrum, with every phase in
 * radians. autophase rebuilds real and imaginary arrays from the spectrum data. It runs a bounded
 * two-parameter BOBYQA search that minimizes a derivative entropy, then adds π to the zero order
 * when the noise beside the active region looks inverted. When tuning is requested, it phases the
 * spectrum with that answer, derives a baseline mask and two regions, and alternates one-parameter
 * Brent searches on first order then zero order, each minimizing a linear-baseline misfit, until
 * both phases settle. The right-phase and left-phase config keys bound the zero-order and
 * first-order searches.
 */
package bratenia.ccma.autophase;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.Stopwatch;
import bratenia.utils.Strings2;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.VectorMath;
import bratenia.utils.ranges.IntRange;
import bratenia.utils.ranges.Overlap;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math4.legacy.analysis.MultivariateFunction;
import org.apache.commons.math4.legacy.analysis.UnivariateFunction;
import org.apache.commons.math4.legacy.optim.InitialGuess;
import org.apache.commons.math4.legacy.optim.MaxEval;
import org.apache.commons.math4.legacy.optim.OptimizationData;
import org.apache.commons.math4.legacy.optim.SimpleBounds;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer;
import org.apache.commons.math4.legacy.optim.univariate.BrentOptimizer;
import org.apache.commons.math4.legacy.optim.univariate.SearchInterval;
import org.apache.commons.math4.legacy.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math4.legacy.stat.regression.SimpleRegression;

/**
 * Only static members and private nested helper classes; the sole static field is the constant
 * dump directory, so calls share no mutable state.
 */
public final class Autophaser
{
    /**
     * When non-null, findBaselineMask writes two diagnostic text files into this directory; with
     * null the dump blocks are skipped.
     */
    final static String dumpDirectory = null;
    
    /**
     * Returns the corrected phase, or null when the spectrum is too short or no usable answer is
     * found. With tuneRegions false only the global entropy search runs; zeroPhaseOnly hands the
     * whole job to AutoPhase.autoPhase.
     */
    public static final Phase autophase(Spectrum spectrum, boolean tuneRegions, boolean zeroPhaseOnly)
    {
        // Must not run on the thread that Checks.checkThread(false) forbids, because the
        // optimizers below evaluate the spectrum hundreds of times.
        Checks.checkThread(false);
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getData());

        // Spectra with fewer than 1024 points return null before the banner or timer start, so no
        // timing line is logged for them.
        if (spectrum.getData().length < 1024)
        {
            Log.info("Spectrum is too small to autophase"); 
            return null;
        }
        
        Stopwatch timer = new Stopwatch();
        Log.info(true, Strings2.banner(" STARTING AUTOPHASE ALGORITHM "));
            
        // Holds the FID components that are needed to re-phase the spectrum
        final ComplexSpectrum complexSpectrum = new ComplexSpectrum(spectrum);
        
        // This branch returns AutoPhase.autoPhase's answer directly, so it skips the normalization
        // and timing log at the end of this method.
        if (zeroPhaseOnly)
        {
            Log.info(true, "is zero phase only, calling APFinderDSSFirst");
            return AutoPhase.autoPhase(spectrum, true);
        }
        
        Log.info(true, "optimizing both phases with tryToTune=" + tuneRegions);
        
        /////////////////////////////////////// Global optimization of phases
        Phase globalResult = findGlobalPhase(complexSpectrum);
        Log.info(true, "finished globalResult with " + globalResult.toString());

        /////////////////////////////////////// Identify the regions if we want to tune
        boolean[] baselineMask = null;
        IntRange firstOrderRegion = null;
        IntRange zeroOrderRegion = null;
    
        // The rough global phase is applied to a copy so the caller's spectrum is untouched. The
        // baseline mask and regions are derived from that phased copy, since they depend on peaks
        // already looking upright.
        if (globalResult != null && tuneRegions)
        {   
            // At this point, we have a rough phase correction.  Use it to
            // identify regions of the spectrum that can be corrected quickly
            double[] data = new double[complexSpectrum.size()];
            FidUtils.applyPhaseCorrection(globalResult, complexSpectrum.getReal(), complexSpectrum.getImag(), data);
            Spectrum phasedSpectrum = new Spectrum(spectrum);                                // TODO:  avoid making copies
            phasedSpectrum.setData(data);
        
            baselineMask = findBaselineMask(phasedSpectrum);                            // areas to use when searching for zero phase

            IntRange[] regions = RegionFinder.findRegions(phasedSpectrum, baselineMask); 
            // A null result from RegionFinder leaves both regions null, which the branch below
            // treats as a reason to skip local tuning.
            if (regions == null) {firstOrderRegion = null; zeroOrderRegion = null;}
            else
            {
                // Index 0 is the region used to tune first order and index 1 the region used to
                // tune zero order.
                firstOrderRegion = regions[0];                                          // areas to use when searching for first order phase
                zeroOrderRegion = regions[1];
            }
        }
                
        /////////////////////////////////////// Locally optimize ZO and FO phase
        Phase localResult = null;
        if (globalResult != null)
        {
            // Each skip branch leaves localResult null so the global result is returned; this also
            // keeps the null baselineMask away from localOptimize.
            if (tuneRegions == false)
            {
                Log.info("--> skipping local region tuning at user request.");
            }
            else if (firstOrderRegion == null && zeroOrderRegion == null)
            {
                Log.info("--> tuning regions not found, skipping local tuning.");
            }
            else
            {
                Log.info("--> local tuning first-order on: " + firstOrderRegion);
                Log.info("--> local tuning zero-order on: " + zeroOrderRegion);
                            
                // Tolerances are in radians: FO_TOL = 0.1° ≈ 0.001745 and ZO_TOL = 5° ≈ 0.0873.
                int MAX_ITERATIONS = 20;
                double  FO_TOL = 0.1 * (Math.PI /180);
                double  ZO_TOL = 5 * (Math.PI /180);
                List<Phase> allPhases = Lists.newLinkedList();
                
                localResult = globalResult;
                // The -1337 sentinel is far from any real phase, so the first pass always sets
                // continueSearch to true.
                Phase oldResult = new Phase(-1337, -1337);
                Phase previousResult = oldResult;
                boolean continueSearch = true;
                
                // Each pass tunes first order on its region and then zero order on its region,
                // feeding each result into the next call. The loop ends after 20 passes, on a null
                // result, or once a pass changes neither phase by more than the tolerance.
                for (int oscillation = 0; oscillation < MAX_ITERATIONS && 
                    localResult != null && continueSearch; oscillation++)
                {
                    // It's important that we locally optimize both phases each time
                    // The region finder never finds enough of the baseline to fully
                    //     properly the orders. It finds a region where first order is important 
                    //     and a region where zero order is important. 
                    //
                    //     We do FO first because other peaks affect the phase outside the region
                    //     but for FO, they're well resolved at the ends or the spectrum where we search for FO
           
                    localResult = localOptimize(complexSpectrum, baselineMask, localResult, firstOrderRegion, false);
                    if (localResult != null)
                        localResult = localOptimize(complexSpectrum, baselineMask, localResult, zeroOrderRegion, true);
                    if (localResult != null)
                        allPhases.add(localResult);
                    if (localResult != null)
                    {
                        // Both phase differences are compared against FO_TOL, so passes continue
                        // until both the zero and first order move by no more than 0.1° from the
                        // previous pass.
                        continueSearch = (Math.abs(oldResult.getZeroOrder() - localResult.getZeroOrder()) > FO_TOL ||
                                          Math.abs(oldResult.getFirstOrder() - localResult.getFirstOrder()) > FO_TOL );
                        // previousResult is shifted before oldResult is replaced, so after the
                        // loop it holds the pass before the last one, which the convergence check
                        // below needs.
                        previousResult = oldResult;
                        oldResult = localResult;
                    }

                } 
                
                // After a converged loop the last two passes differ by at most 0.1°, which is
                // under 5°, so the result is kept. If 20 passes end with a jump above 5° in either
                // phase, the local answer is discarded and the global one is used.
                if (localResult != null && (Math.abs(previousResult.getZeroOrder() - localResult.getZeroOrder()) > ZO_TOL ||
                                            Math.abs(previousResult.getFirstOrder() - localResult.getFirstOrder()) > ZO_TOL))
                {
                    Log.info("--> local tuning couldn't converge. skipping");
                    localResult = null;
                }
            }
        }

        /////////////////////////////////////// post-process results
        Phase result = globalResult;
        if (localResult != null)
            result = localResult;
        if (result != null)
        {
            // Normalization is applied once here, after all searches, so the logged degrees match
            // the returned phase.
            result = result.normalize();
            Log.info("--> autophased spectrum to: [%.2f°, %.2f°]\n", 
                    result.zeroOrderDegrees(),
                    result.firstOrderDegrees());
        }
        else
            Log.info("ERROR while performing autophase.  No changes applied.");
        
        // Cleanup and return answer        
        Log.info("--> Total Running Time: %.2f s\n", new Object[] { timer.elapsedSeconds() });
        Log.info(Strings2.banner(null));
        return result;
    }
    
    /**
     * Runs the bounded two-parameter entropy minimization over the active region from
     * RegionFinder, then applies the inversion check. Returns null only when the optimizer does
     * not return exactly two values.
     */
    private static final Phase findGlobalPhase(ComplexSpectrum complexSpectrum)
    {
        Preconditions.checkNotNull(complexSpectrum);
        
        double degToRadian = (Math.PI / 180.0);
        
        IntRange activeRegion = RegionFinder.findRegion(complexSpectrum);
        boolean success = true;

        // Start in the middle of the configured bounds
        double initialZO = 0.0;
        double initialFO = 0.0;

        if (Config.getBoolean("processor.right.phase.enabled"))
        {
            initialZO = 0.5 * (Config.getDouble("processor.right.phase.lowerbound") * degToRadian + Config.getDouble("processor.right.phase.upperbound") * degToRadian);
        }
        if (Config.getBoolean("processor.left.phase.enabled"))
        {
            initialFO = 0.5 * (Config.getDouble("processor.left.phase.lowerbound") * degToRadian + Config.getDouble("processor.left.phase.upperbound") * degToRadian);
        }
        Phase phase =  new Phase(initialZO, initialFO);
            
        
        if (success)
        {
            double [] optimizerResult = new GlobalPhaseOptimizer().optimizeGlobal(new EntropyObjective(phase, complexSpectrum, activeRegion), phase);
            
            // getPoint returns zero order at index 0 and first order at index 1, matching the
            // InitialGuess order in optimizeGlobal.
            success = (optimizerResult.length == 2);
            // Entropy cannot tell a spectrum from its negative, so the orientation is settled
            // separately by correctInversion.
            if (success) phase = correctInversion(new Phase(optimizerResult[0], optimizerResult[1]), complexSpectrum);
        }
                
        
        if (success)
        {
            Log.info(true, "--> global optimization settled on: [%.2f°, %.2f°]\n",
                    phase.zeroOrderDegrees(),
                    phase.firstOrderDegrees());
            return phase;
        }
        else
        {
            Log.info("--> global optimization failed to find a solution.");    
            return null;
        }
    }
    
    /**
     * Phases the spectrum with the given phase and inspects the points outside the active region,
     * between it and the spectrum's active range on each side. If the range built from those noise
     * points has a larger magnitude at its lower end than at its upper end, π is added to the zero
     * order and the result is normalized; otherwise the phase comes back unchanged.
     */
    private static final Phase correctInversion(Phase phase, ComplexSpectrum complexSpectrum)
    {   
        Preconditions.checkNotNull(complexSpectrum);
        Preconditions.checkNotNull(phase);
        
        double[] data = new double[complexSpectrum.size()];
        FidUtils.applyPhaseCorrection(phase, complexSpectrum.getReal(), complexSpectrum.getImag(), data);
        IntRange active = RegionFinder.findRegion(complexSpectrum);
    
        IntRange activeRange = complexSpectrum.activeRange();
        // Define the noise range strictly as the active region subtracted from the maximum range
        IntRange leftRange = new IntRange(activeRange.lower(), active.lower());
        IntRange rightRange = new IntRange(active.upper(), activeRange.upper());

        // Overlap.between combines the value ranges of the left and right noise segments into the
        // single range whose ends are compared below.
        Range noises = Overlap.between(
                VectorMath.range(data, leftRange.lower(), leftRange.upper()),
                VectorMath.range(data, rightRange.lower(), rightRange.upper()));
        
        // Flip the zero order phase by 180 degrees when the spectrum looks inverted
        if (Math.abs(noises.lower()) > Math.abs(noises.upper()))
        {
            Log.info(true, "--> fixed phase inversion (global optimization)");
            
            return new Phase(phase.getZeroOrder() + Math.PI, phase.getFirstOrder()).normalize();
        }
        else
        {
            return phase;
        }
    }
    
    /**
     * Tunes one phase at a time: zero order when correctZeroPhase is true, otherwise first order,
     * keeping the other from the given phase. Every result then passes through correctInversion,
     * so the zero order may come back shifted by π. A RuntimeException from BaselineObjective,
     * when the region holds too little baseline, is not caught here.
     */
    private static final Phase localOptimize(ComplexSpectrum complexSpectrum, boolean[] baselineMask, Phase phase, IntRange region, boolean correctZeroPhase)
    {
        Preconditions.checkNotNull(complexSpectrum);
        Preconditions.checkNotNull(baselineMask);
        Preconditions.checkNotNull(phase);
        Preconditions.checkNotNull(region);
        // An empty region is rejected because BaselineObjective needs points inside it to fit a
        // baseline.
        Preconditions.checkArgument(region.length() > 0);

        Phase result = phase;
        boolean success = true;
        
        if (success && correctZeroPhase)
        {
            // The Brent search starts at the current zero order, and its interval comes either
            // from the config bounds or from ±2π around that start.
            double target = new BrentPhaseOptimizer(true).optimizeAround(new BaselineObjective(result, complexSpectrum, baselineMask, true, region), result.getZeroOrder());
            if (success) result = new Phase(target, result.getFirstOrder());
        }
        
        if (success && !correctZeroPhase)
        {
            double target = new BrentPhaseOptimizer(false).optimizeAround(new BaselineObjective(result, complexSpectrum, baselineMask, false, region), result.getFirstOrder());
            if (success) result = new Phase(result.getZeroOrder(), target);
        }
        
        if (success)
        {
            return correctInversion(result, complexSpectrum);
        }
        else
        {
            Log.info("--> local optimization failed to find a solution.");    
            return null;
        }
    }
    
    /**
     * Returns a mask where true marks likely signal and false marks baseline. It starts from
     * SignalMask.create and clears signal flags for points whose value stays within the spread of
     * nearby baseline points. The phased spectrum must be non-empty and upright enough that peaks
     * stand out.
     */
    private static final boolean[] findBaselineMask(Spectrum phasedSpectrum)
    {
        Preconditions.checkNotNull(phasedSpectrum);
        Preconditions.checkArgument(phasedSpectrum.getData().length > 0);
        
        // Start from the signal mask, then slide a window over every point
        // marked as signal and unmark it when it lies within the spread of
        // the neighbouring baseline points.
        
        /////////////////////////////////////// Behavior tuning knobs
        
        final double ppm = 10.0;         // size of the sliding window
        
        /////////////////////////////////////// Find likely baseline points
        boolean[] baselineMask = SignalMask.create(phasedSpectrum, false, true);
                 
        // Converts the fixed span of 10.0 from Hz into a point count with the spectrum's own
        // scaling; that count is the half-width of the window below.
        int window = (int)phasedSpectrum.span(RangeUnit.HZ, RangeUnit.PTS, ppm);
              
        /////////////////////////////////////// Likely signal detection
  
        boolean[] signalMask = Arrays.copyOf(baselineMask, baselineMask.length);
        final double[] data = phasedSpectrum.getData();
        // Points closer than one window to either end are never examined, so the window loop below
        // never indexes outside the array and edge flags are left as created.
        for (int i = window; i < data.length - window - 1; ++i)
        {
            if (signalMask[i] == true)
            {
                double vmin = Double.POSITIVE_INFINITY;
                double vmax = Double.NEGATIVE_INFINITY;
                // The window covers i - window up to i + window - 1, and only points still marked
                // as baseline contribute to the min and max.
                for (int j = i - window; j < i + window ; ++j)
                {
                    if (signalMask[j] == false)                 // if not a likely signal point
                    {
                        double v = data[j];
                        vmax = Math.max(vmax, v);
                        vmin = Math.min(vmin, v);
                    }
                }
                
                // When every neighbour is marked signal, vmax stays negative infinity and the
                // point keeps its signal flag.
                if (!Double.isInfinite(vmax))
                {
                    double range = vmax - vmin;
                    // The accepted band extends the neighbours' spread by one full spread on each
                    // side. For example, vmin 1 and vmax 3 give range 2, so values strictly
                    // between -1 and 5 are reclassified as baseline.
                    if (data[i] < vmax + range && data[i] > vmin - range)                   // got it within a 1.0x factor of likely baseline points
                    {
                        // The point lies within the baseline's spread, so it is not signal
                        baselineMask[i] = false;
                    }
                }
            }
        }
        
        
        // Writes every phased data value, one per line, regardless of the mask.
        if (dumpDirectory != null)
        {
            Path destination= Paths.get(dumpDirectory).resolve("autophase-spectrum.dat");
            try  (BufferedWriter _writer = Files.newBufferedWriter(destination, StandardCharsets.UTF_8)) 
            {
                boolean[] filteredSignal = baselineMask;
                for (int i = 0; i < filteredSignal.length; i++)
                {
                    _writer.write(data[i] + "\n");
                }
            }
            catch (Throwable e) 
            {
                Log.error(e);
            }
        }
        
        // Writes the data value where the mask marks baseline and 0 where it marks signal, one
        // line per point, so the file lines up with the full spectrum.
        if (dumpDirectory != null)
        {
            Path destination= Paths.get(dumpDirectory).resolve("autophase-baseline.dat");
            try  (BufferedWriter _writer = Files.newBufferedWriter(destination, StandardCharsets.UTF_8)) 
            {
                boolean[] filteredSignal = baselineMask;
                for (int i = 0; i < filteredSignal.length; i++)
                    if (filteredSignal[i] == false )
                        _writer.write(data[i] + "\n");
                    else
                        _writer.write("0\n");
            }
            catch (Throwable e) 
            {
                Log.error(e);
            }
        }
        
        return baselineMask;
    }
    
    
            
    /**
     * Pairs a copy of the spectrum with the real and imaginary arrays rebuilt from its data; every
     * phase trial is applied to these arrays rather than to the magnitude-only data.
     */
    private static class ComplexSpectrum extends Spectrum
    {
        final double [] real;
        final double [] imag;
        
        public ComplexSpectrum(Spectrum spectrum)
        {
            super(spectrum);
            Checks.checkThread(false);
            Preconditions.checkNotNull(spectrum.getData());
            
            // Gives this object its own clone of the data array, so later setData calls on either
            // spectrum do not share one array.
            setData(spectrum.getData().clone());
            
            ComplexValue[] FID = FidUtils.fidFromSpectrum(spectrum.getData());
            
            
            // Both arrays take the length of the rebuilt FID, which is the length every phase
            // correction in this class produces.
            imag = new double[FID.length];
            real = new double[FID.length];
            FidUtils.fillFromFid(FID, true, real, imag);
        }
        
        /**
         * The arrays are returned directly, not copied, so the objectives and correctInversion all
         * read the same storage.
         */
        public double [] getReal() {return real;}
        public double [] getImag() {return imag;}
    }
    
    /**
     * Scores a trial (zero order, first order) pair by the entropy of the absolute derivative of
     * the phased spectrum inside the active region, which is lower when the derivative is
     * concentrated in few sharp features.
     */
    private static class EntropyObjective implements MultivariateFunction
    {
        private final IntRange     region;
        private final double[] real;
        private final double[] imag;
        
        private EntropyObjective(Phase initialPhase, ComplexSpectrum complexSpectrum, IntRange activeRegion)
        {
            Preconditions.checkNotNull(initialPhase);
            Preconditions.checkNotNull(complexSpectrum);
            Preconditions.checkNotNull(activeRegion);
            
            region = activeRegion;
            real = complexSpectrum.getReal();
            imag = complexSpectrum.getImag();
        }
        
        /**
         * inputs[0] is zero order and inputs[1] is first order, in radians, matching the order
         * BOBYQA receives in InitialGuess and SimpleBounds. A fresh data array is allocated for
         * each evaluation.
         */
        public double value(double[] inputs) 
        {
            Phase phase = new Phase(inputs[0], inputs[1]);
            
            double[] data = new double[real.length];
            FidUtils.applyPhaseCorrection(phase, real, imag, data); 
            return entropy(data, region);
        }
    
        private static final double entropy(double[] data, IntRange activeRegion)
        {
            // A null region is replaced by a fixed range so that contains can still be called in
            // the loops below.
            if (activeRegion == null)
            {
                activeRegion = new IntRange(-1337, -1337);                 
            }
            
            double[] derivative = data.clone();
            
            PeakAnalysis.differentiate(derivative);                         // inflect positive peaks
            
            // Taking absolute values makes downward slopes count the same as upward ones.
            for (int i = 0; i < derivative.length; ++i)                     // inflect negative peaks
                derivative[i] = Math.abs(derivative[i]);
            
            // The normalizing sum uses only points inside the region, so the normalized values
            // inside it add up to 1.
            double entropySum = 0;
            for (int i = 0; i < derivative.length; ++i)
            {
                if (activeRegion.contains(i))
                    entropySum += derivative[i];
            }
            for (int i = 0; i < derivative.length; ++i)
                derivative[i] /= entropySum;
            
            entropySum = 0;
            // Zero entries are skipped because log(0) is negative infinity. For region values 1
            // and 3 the normalized values are 0.25 and 0.75, giving entropy -(0.25 ln 0.25 + 0.75
            // ln 0.75) ≈ 0.562.
            for (int i = 0; i < derivative.length; ++i)
               if (derivative[i] > 0 && activeRegion.contains(i))
                    entropySum -= derivative[i] * Math.log(derivative[i]);
            
            return entropySum;
        }
    }
    
    /**
     * One-dimensional Brent minimizer for a single phase; zeroOrder selects which config keys set
     * the search interval.
     */
    private static class BrentPhaseOptimizer extends BrentOptimizer
    {
        
        private final boolean zeroOrder;  
        
        public BrentPhaseOptimizer(boolean isZeroOrderPhase)
        {
            // Relative tolerance 1e-6 and absolute tolerance 1e-10 on the phase in radians.
            super(0.000001, 0.0000000001);
            zeroOrder = isZeroOrderPhase;
        }
        
        /**
         * Searches from target and returns the minimizing phase in radians. Without config bounds
         * the interval is target ± 2π; with them the configured degrees are converted to radians
         * and replace that interval entirely.
         */
        public double optimizeAround(UnivariateFunction function, final double target)
        {
            final double degToRadian = Math.PI / 180.; 
            
            double lowerRange = target - 2 * Math.PI;
            double upperRange = target + 2 * Math.PI;
            if (zeroOrder) // set baseline optimization bounds
            {
                if (Config.getBoolean("processor.right.phase.enabled"))
                {
                    lowerRange = Config.getDouble("processor.right.phase.lowerbound") * degToRadian;
                    upperRange = Config.getDouble("processor.right.phase.upperbound") * degToRadian;
                    Log.info(true, "overwritting zero order limits with " + lowerRange / degToRadian +" to " + upperRange / degToRadian);

                }
            }
            else if (Config.getBoolean("processor.left.phase.enabled"))
            {
                lowerRange = Config.getDouble("processor.left.phase.lowerbound") * degToRadian;
                upperRange = Config.getDouble("processor.left.phase.upperbound") * degToRadian;
                Log.info(true, "overwritting first order limits with " + lowerRange / degToRadian +" to " + upperRange / degToRadian);

            }
            // Equal bounds are widened by 1e-6 on each side because SearchInterval rejects a lower
            // bound that is not below the upper one.
            if (lowerRange==upperRange) {lowerRange -= 0.000001; upperRange += 0.000001;}

             // At most 300 evaluations are allowed; running out raises the library's
             // TooManyEvaluationsException rather than returning a point.
             final double answer =  optimize(new MaxEval(300),
                                  new UnivariateObjectiveFunction(function),
                                  GoalType.MINIMIZE,
                                  new SearchInterval(lowerRange, upperRange, target)).getPoint();
            
            Log.info(true, "retval = "+answer/degToRadian +" degrees");
            return answer;
        }
    }
    
    /**
     * Scores one varying phase by how well the phased baseline points fit a straight line. The
     * baseline and above-baseline point sets are fixed once from the initial phase, so every
     * evaluation compares the same indices.
     */
    private static class BaselineObjective implements UnivariateFunction
    {
        private final Phase phase;
        private final boolean zeroOrderMode;
        
        private final double[] real;
        private final double[] imag;
        
        private final int[] baselineIndices;
        private final int[] upperIndices;
        
        private BaselineObjective(Phase initialPhase, ComplexSpectrum complexSpectrum, boolean[] baselineMask, boolean zeroOrderMode, IntRange activeRegion)
        {
            Preconditions.checkNotNull(initialPhase);
            Preconditions.checkNotNull(complexSpectrum);
            Preconditions.checkNotNull(activeRegion);
            Preconditions.checkArgument(activeRegion.lower() >= 0);
            // The region must lie inside the spectrum, since indices run from its lower end for
            // length() points.
            Preconditions.checkArgument(activeRegion.upper() < complexSpectrum.size());
            
            phase = initialPhase;
            this.zeroOrderMode = zeroOrderMode;
            
            real = complexSpectrum.getReal();
            imag = complexSpectrum.getImag();

            final int regionSize = activeRegion.length();
            final int regionStart = activeRegion.lower();
            final int regionEnd = regionStart + regionSize;
                    
            double ymin = Double.POSITIVE_INFINITY;
            double ymax = Double.NEGATIVE_INFINITY;
                        
            // Get an estimate of the spectrum extents
            for (int i = regionStart; i < regionEnd; ++i)
            {
                // Only points the mask marks false, meaning baseline, set the value extents under
                // the initial phase.
                if (!baselineMask[i])
                {
                    double y = FidUtils.phaseCorrectedValue(initialPhase, real, imag, i);
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
            }
            
            // Infinite extents mean no masked-baseline point lies in the region, so no fit is
            // possible.
            if (Double.isInfinite(ymin) || Double.isInfinite(ymax))
                throw new RuntimeException("no baseline found");
            
            // For ymin 0 and ymax 10 this gives tmpLower -5 and tmpUpper 10 + 15/2 = 17.5. Points
            // strictly between become baseline and points above 17.5 become upper points; points
            // below -5 or exactly on a bound are dropped.
            final double tmpLower = ymin - (ymax - ymin) / 2.0;        // set the lower bound for baseline fit half the spread below the lowest baseline point
            final double tmpUpper = ymax + (ymax - tmpLower) / 2.0;    // set the upper bound for baseline fit above the highest baseline point
            List<Integer> baseLineList= Lists.newLinkedList();
            List<Integer> upperLineList = new ArrayList<Integer>();
            for (int i = regionStart; i < regionEnd; ++i)
            {
                double y = FidUtils.phaseCorrectedValue(initialPhase, real, imag, i);
                if (y > tmpLower && y < tmpUpper)
                    baseLineList.add(i);
                else if (y > tmpUpper)  
                    upperLineList.add(i);
            }

            // The fit needs more than two baseline points; two or fewer throw.
            if (baseLineList.size() <= 2)
                throw new RuntimeException("not enough baseline found");

            List<Integer> baseline = subsample(baseLineList);
            
            baselineIndices = new int[baseline.size()];
            for (int i = 0; i < baselineIndices.length; ++i)
                baselineIndices[i] = baseline.get(i);
            
            upperIndices = new int[upperLineList.size()];
            for (int i = 0; i < upperLineList.size(); ++i)
                upperIndices[i] = upperLineList.get(i);
        }
        
        /**
         * x replaces the zero order in zero-order mode and the first order otherwise; the other
         * order always comes from the initial phase.
         */
        public double value(double x)
        {
            Phase newPhase;
            if (zeroOrderMode)  newPhase = new Phase(x, phase.getFirstOrder());
            else                newPhase = new Phase(phase.getZeroOrder(), x);
            double value = baselineError(newPhase);
            // The error is a sum of absolute residuals, possibly scaled by 4, so it cannot be
            // negative.
            assert value >= 0;
            
            return value;
        }
        
        /**
         * Fits a least-squares line with intercept through the baseline points, then sums their
         * absolute residuals from it.
         */
        private double baselineError(Phase phase)
        {
            Preconditions.checkNotNull(phase);
            
            SimpleRegression regression = new SimpleRegression(true);
            
            double x;
            double y;
            
            for (int i : baselineIndices) 
            {
                x = i;
                y = FidUtils.phaseCorrectedValue(phase, real, imag, (int)x);                
                regression.addObservation(new double[] {x}, y);
            }
            
            regression.regress();
            double intercept = regression.getIntercept();
            double slope = regression.getSlope();
            
            double sum = 0;
            for (int i : baselineIndices) 
            {
                x = i;
                sum += Math.abs(FidUtils.phaseCorrectedValue(phase, real, imag, (int)x) - (intercept + x*slope));
            }

            // upperSum is the signed total of how far the upper points sit above the fitted line;
            // a negative total means the line runs above them on balance. For example, a residual
            // sum of 2.0 becomes 8.0 in that case.
            double upperSum = 0;
            for (int i : upperIndices) 
                upperSum +=  FidUtils.phaseCorrectedValue(phase, real, imag, i) - (intercept + i*slope);
            if (upperSum <0.0 )
                sum *= 4.0; // penalize fits that run above the points over the baseline
            return sum;
        }
        
        
        /**
         * Caps work per evaluation. For 6000 points the factor is ceil(2.4) = 3, keeping every
         * third index to give 2000. Factors up to 2 leave the list unchanged, so up to 5000 points
         * can pass through.
         */
        private List<Integer> subsample(final List<Integer> data)
        {
            Preconditions.checkNotNull(data);
            
            final double MAX_SIZE = 2500d;           // maximum number of points in the baseline
            final int factor = (int)Math.ceil(data.size() / MAX_SIZE);
            
            final List<Integer> subsampledData;
            if (factor <= 2)
            {
                // We don't need to change anything
                subsampledData = data;
            }
            else
            {
                // Subsample the points
                subsampledData = Lists.newLinkedList();
                for (int i = 0; i < data.size(); i += factor)
                    subsampledData.add(data.get(i));
            }
            return subsampledData;
        }
    }
    
    /**
     * Bounded two-variable BOBYQA with 5 interpolation points, an initial trust-region radius of
     * π/18 (10°) and a stopping radius of 1e-8.
     */
    private static class GlobalPhaseOptimizer extends BOBYQAOptimizer
    {
        public GlobalPhaseOptimizer()
        {
            super(5, Math.PI / 18, 0.00000001);
        }
        
        /**
         * Returns the minimizing pair, zero order then first order, in radians. The box is ±2π per
         * order unless the matching config range is enabled, in which case that range, converted
         * from degrees, replaces it.
         */
        public double[] optimizeGlobal(EntropyObjective entropy, Phase start)
        {
            Preconditions.checkNotNull(entropy);
            Preconditions.checkNotNull(start);
            
            final double degToRadian = Math.PI / 180.;

            double initialZO = -2 * Math.PI;
            double finalZO = 2 * Math.PI;
            double initialFO = -2 * Math.PI;
            double finalFO = 2 * Math.PI;
                    
            if (Config.getBoolean("processor.right.phase.enabled"))
            {
                initialZO = Config.getDouble("processor.right.phase.lowerbound") * degToRadian;
                finalZO = Config.getDouble("processor.right.phase.upperbound") * degToRadian;
            }
            if (Config.getBoolean("processor.left.phase.enabled"))
            {
                initialFO = Config.getDouble("processor.left.phase.lowerbound") * degToRadian;
                finalFO = Config.getDouble("processor.left.phase.upperbound") * degToRadian;
            }
            // Equal bounds are widened by 1e-6 on each side so the box for that order is not
            // empty.
            if (initialZO == finalZO) { initialZO = initialZO - 0.000001; finalZO += 0.000001; }
            if (initialFO == finalFO) { initialFO = initialFO - 0.000001; finalFO += 0.000001; }
            
            Log.info(true, "in GlobalOptimizerTwo with inital phasing " + start.describe() + "restricted to [" + initialZO/degToRadian + " " + finalZO/degToRadian + "]  and  [" + initialFO/degToRadian + " " + finalFO/degToRadian + "]" );

             // At most 1000 evaluations are allowed; the start phase from findGlobalPhase is the
             // initial guess.
             final double[] answer =  optimize(new OptimizationData[] { new MaxEval(1000),
                            new ObjectiveFunction(entropy),
                            GoalType.MINIMIZE, 
                            new InitialGuess( new double[] {start.getZeroOrder(), start.getFirstOrder()}),
                            new SimpleBounds(     new double[] {initialZO, initialFO},
                                                  new double[] {finalZO,finalFO} ) }).getPoint();
             return answer;
        }
    }
}
