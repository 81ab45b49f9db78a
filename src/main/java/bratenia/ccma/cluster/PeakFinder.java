package bratenia.ccma.cluster;

import bratenia.ccma.core.analysis.model.peaks.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the peaks of a range of points: each local maximum standing above three times the noise, with its
 * height, its position (points) and the full width at half its height (Hz).
 */
final class PeakFinder
{
    /**
     * @param spectrum the spectrum, for its noise
     * @param data the values searched
     * @param range the range of points searched
     * @param peaks must be null
     * @return the peaks found, empty if cancelled
     */
    public List<Peak> findPeaks(Spectrum spectrum, double[] data, Range range, List<Peak> peaks, CancelCheck cancel,
            ProgressMonitor progress)
    {
        if (peaks != null) throw new IllegalArgumentException("peaks are found from scratch");
        List<Peak> found = new ArrayList<>();
        // Only maxima above three times the estimated noise count.
        double threshold = 3 * PeakAnalysis.estimateNoise(spectrum);
        // The range may be given in either order; it is rounded inward and kept one point from
        // each end so i-1 and i+1 exist. For example, 0.5 to 9.5 on 10 points gives 1 to 8.
        int from = Math.max(1, (int) Math.ceil(Math.min(range.lower(), range.upper())));
        int to = Math.min(data.length - 2, (int) Math.floor(Math.max(range.lower(), range.upper())));
        for (int i = from; i <= to && !cancel.isCancelled(); i++)
        {
            // A strict rise on the left and >= on the right makes a flat top of equal points give
            // one peak, at its leftmost point.
            if (data[i] > threshold && data[i] > data[i - 1] && data[i] >= data[i + 1])
            {
                double half = data[i] / 2;
                int l = i, r = i;
                while (l > 0 && data[l] > half) l--;
                while (r < data.length - 1 && data[r] > half) r++;
                // Counts the points strictly above half height, at least one, times the spacing in
                // Hz; l=4 and r=8 give 3 points.
                found.add(Peak.create(data[i], i, Math.max(1.0, r - l - 1.0) * spectrum.getPointSpacing()));
            }
        }
        // Progress is completed even when cancelled.
        progress.setProgress(1.0);
        // A cancelled search returns an empty list, discarding partial results.
        return cancel.isCancelled() ? new ArrayList<>() : found;
    }
}
