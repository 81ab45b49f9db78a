/*
 * Builds a fresh list of peaks for a point range that has no existing peaks. Candidate peaks are
 * found first, then refit by one PeakFitter in up to three passes. After each fit, peaks whose
 * height times squared width falls below a threshold taken from the spectrum are dropped. A third
 * fit runs only when the second filter removed something. The progress shares 0.1, 0.3, 0.3 and
 * 0.3 add up to 1.0 only when that third pass runs. If cancellation is seen at the start, or
 * before the final step, the list returned is empty.
 */
package bratenia.ccma.cluster;

import bratenia.ccma.core.analysis.model.peaks.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.progress.SubProgress;
import bratenia.utils.range.Range;
import bratenia.utils.Strings2;

import com.google.common.collect.Lists;

import java.util.List;

final class ClusterGenerator
{

    public ClusterGenerator()
    {
    }

    /**
     * Generates a cluster of peaks for the given range from scratch. Existing peaks are not accepted.
     *
     * @param spectrum spectrum to fit
     * @param actualArray the data to fit
     * @param range the subrange to fit
     * @param peaks must be null
     * @param cancelCheck cancellation test
     * @param progress fit progress
     * @return the generated peaks; empty if cancelled
     */
    public List<Peak> generate(final Spectrum spectrum, final double[] actualArray, Range range,
            final List<Peak> peaks, final CancelCheck cancelCheck, final ProgressMonitor progress)
    {
        if (spectrum == null || actualArray == null) throw new IllegalArgumentException();
        if (peaks != null) throw new IllegalArgumentException("Generating clusters doesn't touch any existing peaks");

        Log.debug(true, "std width " + spectrum.getLineWidth());
        Log.debug(true, Strings2.banner(" STARTING CLUSTER GENERATION "));


        PeakFinder pf = new PeakFinder();
        List<Peak> proposedClusters = Lists.newArrayList();

        // Threshold shared by all three filter passes: fifteen times the area that PeakAnalysis
        // reports for the spectrum outside its regions.
        final double maxIntensity = 15 * PeakAnalysis.areaExcludingRegions(spectrum, 1024);
        Log.debug(true, "noise alt= " + PeakAnalysis.estimateNoise(spectrum));
        
        // cancelCheck is used here without a null test, so callers must pass a non-null check.
        if (cancelCheck.isCancelled())
        {
            proposedClusters = Lists.newArrayList();
        }
        else {
            PeakFitter peakfitter = new PeakFitter(false);
            final double lwFactor_2 = 50;
            // The tolerance is the point spacing over the line width, times 50; with spacing 0.5
            // and line width 2.0 it comes to 12.5.
            peakfitter.setTolerance(lwFactor_2 * spectrum.getPointSpacing() / spectrum.getLineWidth());

            // Only the range and the raw data guide this search, so the first fit below starts
            // from these unfitted candidates.
            final List<Peak> peakList0 = pf.findPeaks(spectrum, actualArray, range, null, cancelCheck, new SubProgress(
                    progress, 0.1));

            peakfitter.setMaxIterations(2500);
            final List<Peak> peakList1 = peakfitter
                    .fitPeaks(spectrum, actualArray, range, peakList0, cancelCheck, new SubProgress(progress, 0.30));

            // filter 1
            List<Peak> filteredList = filterByIntensity(peakList1, maxIntensity);

            // Refits the survivors of the first filter so that the remaining peaks can adjust once
            // the dropped ones no longer share the signal.
            final List<Peak> peakList2 = peakfitter.fitPeaks(spectrum, actualArray, range, filteredList, cancelCheck,
                    new SubProgress(progress, 0.30));

            // filter 2
            filteredList = filterByIntensity(peakList2, maxIntensity);

            if (!cancelCheck.isCancelled()) {
                // Filtering only removes peaks, so a size change means at least one peak fell
                // below the threshold and the rest need another fit.
                if (peakList2.size() != filteredList.size()) {
                    Log.debug(true, "eliminated some peaks - doing a third pass");
                    final List<Peak> peakList3 = peakfitter.fitPeaks(spectrum, actualArray, range, filteredList,
                            cancelCheck, new SubProgress(progress, 0.3));
                    if (!cancelCheck.isCancelled()) {
                        // filter 3
                        proposedClusters.addAll(filterByIntensity(peakList3, maxIntensity));
                    }
                } else {
                    // Nothing was removed by the second filter, so its output is final without a
                    // further fit.
                    proposedClusters.addAll(filteredList);
                }
            }
        }
        if (proposedClusters != null && !cancelCheck.isCancelled()) {
            Log.debug(true, "Created cluster with %d peaks.\n", proposedClusters.size());
        }
        Log.debug(true, Strings2.banner(null));
        progress.setProgress(1.0);
        return proposedClusters;

    }
    
    // keeps only the peaks whose height * width^2 reaches maxIntensity
    private final List<Peak> filterByIntensity(List<Peak> peaks, double maxIntensity) {
        Log.debug(true, "maxIntensity in filtering method is " + maxIntensity);
        if (peaks==null)  return null;
        List<Peak> newList= Lists.newArrayList();
        for (Peak p: peaks) {
            // The test is inclusive: height 10 and width 2 give 10*2*2 = 40, which is kept for a
            // threshold of 40 and dropped for 41.
            if (p.height*p.width*p.width>=maxIntensity) newList.add(p);
        }
        return newList;
    }
}
