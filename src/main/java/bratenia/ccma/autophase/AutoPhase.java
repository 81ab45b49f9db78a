/*
 * Finds a zero-order and first-order phase correction for a spectrum by one-dimensional Brent
 * minimisations of a phase score. autoPhase wraps the spectrum in a ComplexSpectrum, whose real
 * and imaginary arrays are built once and read by every evaluation. In zero-order-only mode it
 * searches the zero order over all samples and then checks for sign inversion. Otherwise it
 * searches the zero order on a window around the pivot, checks inversion, searches the first order
 * over all samples, rescales, and checks inversion again. A thread-local flag carries the
 * zero-order-only choice from the two-argument entry point to the one-argument one.
 */
package bratenia.ccma.autophase;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.cluster.Filter;
import bratenia.utils.Stopwatch;
import bratenia.utils.Strings2;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.VectorMath;
import bratenia.utils.ranges.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.math4.legacy.analysis.UnivariateFunction;
import org.apache.commons.math4.legacy.optim.MaxEval;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math4.legacy.optim.univariate.BrentOptimizer;
import org.apache.commons.math4.legacy.optim.univariate.SearchInterval;
import org.apache.commons.math4.legacy.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math4.legacy.optim.univariate.UnivariatePointValuePair;

public final class  AutoPhase
{
    /**
     * Read only by autoPhase(Spectrum); it defaults to false, so calling that method directly runs
     * the full two-order search.
     */
    static final ThreadLocal<Boolean> zeroOrderOnly= ThreadLocal.withInitial(() -> false);
    
    /**
     * Sets the per-thread flag, then delegates; the finally block clears it even if the search
     * throws.
     */
    public static final Phase autoPhase(Spectrum spectrum, boolean zeroOrderOnly)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getData()); // data array
        Checks.checkThread(false);
        AutoPhase.zeroOrderOnly.set(zeroOrderOnly);
        try
        {
            return autoPhase(spectrum);
        }
        finally
        {
            // Removing the value makes a later call on the same thread see the default false
            // again.
            AutoPhase.zeroOrderOnly.remove();
        }
    }

        
    /**
     * Returns null, not a Phase, when the data has fewer than 1024 points, so callers must handle
     * null.
     */
    public static final Phase autoPhase(Spectrum spectrum)
    {
        Checks.checkThread(false);
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getData()); // data array
        
        double degToRad = Math.PI/180;

        if(spectrum.getData().length < 1024)
        {
            Log.info("Spectrum is too small to autophase");
            return null;
        }
        
        Stopwatch timer= new Stopwatch();
        Log.trace(true, Strings2.banner(" STARTING AUTOPHASE ALGORITHM "));
        
        // The copy clones the data array and derives real and imaginary parts once; each
        // PhaseObjective reads these shared arrays.
        ComplexSpectrum complexSpectrum= new ComplexSpectrum(spectrum);
        
        //--------------------------------------------------------------------------------------------------------
        if(zeroOrderOnly.get())
        {
            
            Phase phase= new Phase(0, 0);
            IntRange range= new IntRange(0, complexSpectrum.getData().length-1);
            PhaseOptimizer optimizer= new PhaseOptimizer(false);
            // Scores by smoothed entropy over every sample, with no baseline subtraction and a
            // pivot at 0 ppm; the true flag makes trial values set the zero order.
            PhaseObjective objective= new PhaseObjective(phase, complexSpectrum, false, "ACME", "Savitsky", true, 0, range);
            // Starts from the effective zero order of an all-zero phase; findPhase then bounds the
            // search by config or by plus or minus pi around that start.
            double zeroPhase= optimizer.findPhase(objective, phase.getEffectiveZeroOrder());
            Phase totalPhase= new Phase(zeroPhase, 0);
            totalPhase= fixInversion(totalPhase, complexSpectrum, range);
            Log.trace(true, "after inversion: "+totalPhase.toString());
            
            Log.trace(true, "final solution= "+totalPhase.toString());
            // final report
            Log.traceFormat(true, "--> Total Running Time: %.2f s\n", timer.elapsedSeconds());
            Log.trace(true, Strings2.banner( null ));
            return totalPhase;
        }
        //--------------------------------------------------------------------------------------------------------
        
        double rangeWidthPPM= complexSpectrum.getWidthPpm()*0.4;
        // The window is 40 percent of the ppm width centred on the pivot; for example, a width of
        // 10 ppm and a pivot of 4.7 give 2.7 to 6.7 ppm, which becomes a sample range clipped to
        // the valid indices.
        double pivotPPM= spectrum.getPivotPpm();
        Range range= new Range(pivotPPM-0.5*rangeWidthPPM, pivotPPM+0.5*rangeWidthPPM);
        IntRange dssRegion= PeakAnalysis.toSampleRange(range, RangeUnit.PPM, RangeUnit.PTS, spectrum).toIntRange().intersect(new IntRange(0, spectrum.size()-1));
        Log.trace(true, "dssRegion= "+dssRegion.toString());

        // Defaults allow a full turn in radians; configured bounds are stored in degrees and
        // scaled by degToRad, so -90 to 90 becomes -pi/2 to pi/2.
        double zeroLower= - Math.PI;
        double zeroUpper=   Math.PI;
        double firstLower= - Math.PI;
        double firstUpper=   Math.PI;
        
        if( Config.getBoolean("processor.right.phase.enabled") )
        {
            Log.trace(true, "zero order (right) phase is limited");
            zeroLower= Config.getDouble("processor.right.phase.lowerbound") *degToRad;
            zeroUpper= Config.getDouble("processor.right.phase.upperbound") *degToRad;
        }
        else
            Log.trace(true, "zero order (right) phase is NOT limited");
        
        if( Config.getBoolean("processor.left.phase.enabled"))
        {
            Log.trace(true, "first order (left) phase is limited");
            firstLower= Config.getDouble("processor.left.phase.lowerbound") *degToRad;
            firstUpper= Config.getDouble("processor.left.phase.upperbound") *degToRad;
        }
        else
            Log.trace(true, "first order (left) phase is NOT limited");
        
  // initial guess defaults to mid of allowed range
        Phase phase= new Phase(0.5*(zeroLower+zeroUpper), 0.5*(firstLower+firstUpper));

        Log.info("AFPFinder initialPhasing "+phase.describe() );
        
        PhaseOptimizer optimizer= new PhaseOptimizer(false); // on DSS region
        PhaseObjective objective;
        // The configured switch picks the score on the pivot window: smoothed entropy without
        // baseline removal, or, by default, the plain sum after baseline subtraction.
        if(Config.getBoolean("profiler.alternate.phasing.algo"))
            objective= new PhaseObjective(phase, complexSpectrum, false, "ACME", "Savitsky", true, pivotPPM, dssRegion);
        else
            objective= new PhaseObjective(phase, complexSpectrum, true, "area", "", true, pivotPPM, dssRegion);
        // With no configured limits the initial guess is 0, so the zero-order search covers -pi to
        // pi.
        double optimizedZeroPhase= optimizer.findPhase(objective, phase.getZeroOrder());

        Log.trace(true, "optimizedZeroPhase= "+optimizedZeroPhase);
        // The first order stays at its starting midpoint until the full-range search below.
        Phase totalPhase= new Phase(optimizedZeroPhase, phase.getFirstOrder());
        Log.trace(true, "finished DSS region with "+totalPhase.toString());
        
        IntRange range2= new IntRange(0, complexSpectrum.getData().length-1);
        // Inversion is judged over all samples, not only the pivot window.
        totalPhase= fixInversion(totalPhase, complexSpectrum, range2);
        Log.trace(true, "after inversion: "+totalPhase.toString());
        
        optimizer= new PhaseOptimizer(false); // on full range with ACME algo
        // Here zeroOrder is false, so each trial value becomes the first-order term, pivoted at
        // the pivot sample, with the zero order fixed from totalPhase.
        objective= new PhaseObjective(totalPhase, complexSpectrum, false, "ACME", "Savitsky", false, pivotPPM, new IntRange(0, complexSpectrum.getData().length-1));
        double optimizedFirstPhase= optimizer.findPhase(objective, phase.getFirstOrder());
        totalPhase= new Phase(optimizedZeroPhase, optimizedFirstPhase, true, spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, pivotPPM));
        // Mirrors the size adjustment that value() applies to each trial first-order phase, so the
        // returned phase matches what was scored.
        totalPhase= Phase.adjustedForSize(totalPhase, spectrum.size());
        
        // Checked again because the first-order change can shift which extreme of the phased data
        // dominates.
        totalPhase= fixInversion(totalPhase, complexSpectrum, range2);
        
        Log.trace(true, "final solution= "+totalPhase.toString());
        
        // final report
        Log.traceFormat(true, "--> Total Running Time: %.2f s\n", timer.elapsedSeconds());
        Log.trace(true, Strings2.banner( null ));
        return totalPhase;
    }
    
    
    
    /** Adds Pi to the zero order phase when the phased spectrum's negative extreme outweighs its positive one. */
    private static final Phase fixInversion(Phase phase, ComplexSpectrum spec, IntRange dssRegion)
    {
        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(phase);

        double[] y= new double[spec.size()];
        // Phased output is written into y for every sample of the complex arrays.
        FidUtils.applyPhaseCorrection(phase, spec.getReal(), spec.getImag(), y);
        
        // Samples between 4.4 and 5.5 ppm are passed as an excluded set, so their values do not
        // count toward the extremes.
        IntRange sampleRange= PeakAnalysis.toSampleRange(new Range(4.4, 5.5), RangeUnit.PPM, RangeUnit.PTS, spec).toIntRange();
        Range y_range= VectorMath.rangeExcluding(y, dssRegion.lower(), dssRegion.upper(), Set.of(sampleRange));
        
        // For example, an extreme range of -8 to 5 counts as inverted and gets pi added; on a tie
        // the phase is returned unchanged.
        boolean inverted= Math.abs(y_range.lower()) > Math.abs(y_range.upper());
        if (inverted)
        {
            Log.trace(true, "--> fixed phase inversion (global optimization)");
            return new Phase(phase.getZeroOrder()+Math.PI, phase.getFirstOrder()).normalize();
        }
        
        return phase;
    }
    

    /* --------------------------------------------------------------------------------------------------------------
     *                                             class Complex Spectrum
     * -------------------------------------------------------------------------------------------------------------- */
    
    private static class ComplexSpectrum extends Spectrum
    {
        /**
         * Built from the FID of the original data in the constructor and never reassigned.
         */
        final double[] real, imag;
        
        public ComplexSpectrum(Spectrum spectrum)
        {
            super(spectrum);
            Checks.checkThread(false);
            Preconditions.checkNotNull(spectrum.getData()); // data
            
            // Storing a clone means this object does not share the caller's data array.
            setData(spectrum.getData().clone());
            
            ComplexValue[] fid= FidUtils.fidFromSpectrum(spectrum.getData());

            real= new double[fid.length];
            imag= new double[fid.length];
            // Both arrays were sized to the FID length, which fillFromFid fills.
            FidUtils.fillFromFid(fid, true, real, imag);
        }
        
        public double[] getReal()   { return real; }
        public double[] getImag()   { return imag; }

    }
    
    
    /* --------------------------------------------------------------------------------------------------------------
     *                                             class Phase Optimizer
     * -------------------------------------------------------------------------------------------------------------- */

    private static class PhaseOptimizer extends BrentOptimizer
    {
        private GoalType goal;
        public PhaseOptimizer(boolean findMax)
        {
            // Brent relative tolerance 1e-6 and absolute tolerance 1e-10.
            super(1e-6, 1e-10);     
            if (findMax) goal= GoalType.MAXIMIZE;
            else goal= GoalType.MINIMIZE;
        }
        
        
        /**
         * Without configured limits the bounds are the guess plus or minus pi; for example, a
         * guess of 0.3 searches 0.3-pi to 0.3+pi. Enabled config limits for the matching order
         * replace these bounds whatever the guess.
         */
        public double findPhase(PhaseObjective function, double initialGuess)
        {
            double degToRad= Math.PI/180;
            double minValAllowed= initialGuess-Math.PI; 
            double maxValAllowed= initialGuess+Math.PI;

            if(function.isZeroOrder())
            {
                if( Config.getBoolean("processor.right.phase.enabled") )
                {
                    minValAllowed= Config.getDouble("processor.right.phase.lowerbound") *degToRad;
                    maxValAllowed= Config.getDouble("processor.right.phase.upperbound") *degToRad;
                    Log.trace(true, "overwritting zero order limits with "+minValAllowed/degToRad+" to "+maxValAllowed/degToRad);
                }
            }
            else
            {
                if( Config.getBoolean("processor.left.phase.enabled"))
                {
                    minValAllowed= Config.getDouble("processor.left.phase.lowerbound") *degToRad;
                    maxValAllowed= Config.getDouble("processor.left.phase.upperbound") *degToRad;
                    Log.trace(true, "overwritting first order limits with "+minValAllowed/degToRad+" to "+maxValAllowed/degToRad);
                }
            }

            
            Log.trace(true, "isZeroOrder= "+function.isZeroOrder()+
                  " initialGuess= "+initialGuess/degToRad+
                  " minValAllowed= "+minValAllowed/degToRad+
                  " maxValAllowed= "+maxValAllowed/degToRad );
            
            // SearchInterval rejects a lower bound not below the upper, so equal configured bounds
            // are widened by 1e-6 on each side.
            if(minValAllowed==maxValAllowed)
            {
                minValAllowed-=1e-6;
                maxValAllowed+=1e-6;
            }
            
            Range valueRange= new Range(minValAllowed, maxValAllowed);
            SearchInterval range;
            // A start value must lie inside the bounds; otherwise the two-argument interval starts
            // from its midpoint.
            if(valueRange.contains(initialGuess))
                range= new SearchInterval(minValAllowed, maxValAllowed, initialGuess);
            else
                range= new SearchInterval(minValAllowed, maxValAllowed);
            
            // Stops after 200 evaluations; the library throws if the tolerances are not met by
            // then.
            UnivariatePointValuePair result= this.optimize(new MaxEval(200),
                new UnivariateObjectiveFunction(function),
                goal,
                range);
            
            
            return result.getPoint();
        }
        
    }
    
    
    
    
    
    /* --------------------------------------------------------------------------------------------------------------
     *                                             class Phase Objective
     * -------------------------------------------------------------------------------------------------------------- */

    private static class PhaseObjective implements UnivariateFunction
    {
        private final Phase phase;
        private final double[] real, imag, weights;
        private final boolean subtractBaseline, zeroOrder;
        private final IntRange region;
        private final String mode;
        private final double pivot, noise;
        private final Filter smoother;
        
        
        /**
         * Checks that the region lies inside the spectrum, converts the pivot from ppm to a sample
         * index, estimates noise, and builds one weight per region sample.
         */
        private PhaseObjective(Phase phase, ComplexSpectrum spec, boolean subtractBaseline, String mode, String smoothingAlgo, boolean zeroOrder, double pivotPPM, IntRange region)
        {
            Preconditions.checkNotNull(phase); 
            Preconditions.checkNotNull(spec);
            Preconditions.checkNotNull(region);
            Preconditions.checkArgument(region.lower() >= 0);
            Preconditions.checkArgument(region.upper() < spec.size());
            
            this.phase= phase;
            this.zeroOrder= zeroOrder;
            this.pivot= spec.convert(RangeUnit.PPM, RangeUnit.PTS, pivotPPM);
            this.region= region;
            this.subtractBaseline= subtractBaseline;
            this.mode= mode;
            int halfWindow= 512;
            // The noise figure is used only as input to the baseline estimate in value().
            noise= PeakAnalysis.areaExcludingRegions(spec, halfWindow);
            
            real= spec.getReal();
            imag= spec.getImag();
            
            weights= new double[region.length()];
            VectorMath.fill(weights, 1);

            Collection<IntRange> ignoreRanges= PeakAnalysis.collectRangeIntervals(spec, true);
            
            Log.trace(true, "including regions "+ region.describe());
            Log.trace(true, "ignoring regions= "+ignoreRanges.toString());
            
            // ignored regions get zero weight
            ignoreRanges.forEach(valueRange ->
            {
                // Weights are indexed from the region start; for example, region 100..199 and
                // interval 150..300 give 150..199 and zero weights[50..99]. A null intersection
                // means no overlap and changes nothing.
                IntRange sampleRange= region.intersect(valueRange);
                if(sampleRange != null)
                {
                    sampleRange.forEach(i ->
                    {
                        weights[i-region.lower()]= 0;
                    } );
                }
            });
            
            // Matched case-insensitively; any other name leaves the smoother null, so entropy
            // differentiates instead.
            if("Savitsky".equalsIgnoreCase(smoothingAlgo))
                smoother= new Filter(25, 3, 1);
            else
                smoother= null;
        }

        /** Whether the phase correction should be zero order only. */
        public boolean isZeroOrder()
        {
            return zeroOrder;
        }
        
        /**
         * In zero-order mode x replaces the zero order and keeps the base phase's first order and
         * pivot; otherwise x is the first order pivoted at the pivot sample and rescaled for the
         * array length.
         */
        public double value(double x)
        {
            Phase rephased;
            if (zeroOrder)
                rephased = new Phase(x, phase.getFirstOrder(), phase.isPivoted(), phase.getPivot());

            else
            {
                double length= real.length;
                rephased = Phase.adjustedForSize(new Phase(phase.getZeroOrder(), x, true, pivot), length);
            }

            // apply the current phasing
            double[] y= new double[real.length];
            FidUtils.applyPhaseCorrection(rephased, real, imag, y);
            
            // isolate just the region in question
            double[] y_region= new double[weights.length];
            int ofs= 0;
            // The copy is inclusive of both ends, so y_region has exactly region.length() entries,
            // aligned with weights.
            for (int i= region.lower(); i <= region.upper(); i++)
                y_region[ofs++]= y[i];
            
            if (subtractBaseline)
            {
                // Baseline removal runs only when the objective was built with subtractBaseline.
                double signalThreshold= 5e-6;
                double baseline[]= BaselineEstimator.estimate(y_region, weights, signalThreshold, noise);
                for (int i= 0; i < y_region.length; i++) 
                    y_region[i] -= baseline[i]; // baseline subtraction
            }
            return metric(y_region);
        }
        
        private double metric(double[] y)
        {
            Preconditions.checkNotNull(y);
            
            double metric= 0;
            
            // Upper-cased, so case does not matter; any mode other than AREA or ACME scores 0 at
            // every x, which leaves the optimizer nothing to minimise.
            switch (mode.toUpperCase())
            {
                case "AREA":
                    metric= VectorMath.sum(y);
                    break;
                case "ACME":
                    metric= entropy(y, weights);
                    break;
            }
            
            return metric;
        }
        
        
        /**
         * Takes the absolute smoothed or differentiated signal, scales it so its weighted sum is
         * 1, and returns the weighted sum of -p ln p, so zero-weight samples add nothing. For
         * example, absolute values 1 and 3 with unit weights give p of 0.25 and 0.75 and an
         * entropy near 0.562.
         */
        private double entropy(double[] data, double[] weights)
        {
            Preconditions.checkArgument(weights.length == data.length);

            // Only the copy is differentiated, so the caller's region array stays unchanged.
            double[] first= data.clone();
            if(smoother!=null)
            {
                // The filter output replaces the copy as the signal to measure.
                first= smoother.apply(data);
            }
            else
                PeakAnalysis.differentiate(first);
            
            for (int i = 0; i < first.length; i++)
                first[i] = Math.abs(first[i]);

            double sum = VectorMath.dotProduct(first, weights); 
            VectorMath.scaleInPlace(first, 1 / sum);
            double e= 0;
            for (int i = 0; i < first.length; i++)
                e -= first[i] * Math.log (first[i]) * weights[i];
            return e;
        }
    }
}
