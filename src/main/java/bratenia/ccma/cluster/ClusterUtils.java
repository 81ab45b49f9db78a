/*
 * Static helpers that turn a PPM range into a point range and hand it to PeakFitter or
 * ClusterGenerator. A separate helper scores a set of peaks by their summed squared residual
 * against data over a closed index range.
 */
package bratenia.ccma.cluster;

import bratenia.ccma.core.analysis.model.peaks.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.PeakMath;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.range.Range;

import java.util.List;

/**
 * Shared utility methods.
 */
public final class ClusterUtils
{
    public static final List<Peak> clusterPeaks(final Spectrum spectrum, final double[] actualData,
            final Range clusterRange, final List<Peak> peaks, final CancelCheck cancelCheck,
            ProgressMonitor progress)
    {
        // peaks is iterated below without a null test, so it must be non-null as well.
        if (spectrum == null || clusterRange == null) throw new IllegalArgumentException();
        PeakFitter fitter = new PeakFitter(false);
        double maxWidth = 0.0;
        for (final Peak p : peaks)
            maxWidth = Math.max(maxWidth, p.width);
        // The tolerance grows with the widest input peak: a max width of 3 and a line width of 1.5
        // give 5*3/1.5 = 10. An empty list gives 0.
        final double tightTolerance = 5.0 * maxWidth / spectrum.getLineWidth();
        fitter.setTolerance(tightTolerance);
        // Both ends are converted separately and passed in the same order, so the point range
        // follows whatever direction the PPM-to-point conversion gives.
        double a = spectrum.convert(RangeUnit.PPM,RangeUnit.PTS,clusterRange.lower());
        double b = spectrum.convert(RangeUnit.PPM,RangeUnit.PTS,clusterRange.upper());
        return fitter.fitPeaks(spectrum, actualData, new Range(a,b), peaks, cancelCheck, progress);
    }

    public static final List<Peak> generateClusters(final Spectrum spectrum, final double[] actualData,
            final Range clusterRange, final CancelCheck cancelCheck, final ProgressMonitor progress)
    {
        if (spectrum == null || clusterRange == null) throw new IllegalArgumentException();
        ClusterGenerator clusterGen= new ClusterGenerator();
        double a = spectrum.convert(RangeUnit.PPM,RangeUnit.PTS,clusterRange.lower());
        double b = spectrum.convert(RangeUnit.PPM,RangeUnit.PTS,clusterRange.upper());        
        final List<Peak> clusters = clusterGen.generate(spectrum, actualData, new Range(a,b), null, cancelCheck, progress);
        return clusters;
    }

    public static final double sumSquaredResidual(final double[] actualArray, final List<Peak> peaks, final int start,
            final int end)
    {
        if (actualArray == null || peaks == null) throw new IllegalArgumentException();
        // The model array matches actualArray in length so indices line up; entries outside
        // start..end stay zero and are never read.
        final double [] estimatedArray = new double[actualArray.length];
        for (final Peak peak : peaks)
        {
            final double amplitude = peak.height;
            final double position = peak.position;
            final double width = peak.width;
            final double width2 = width * width;
            // Both start and end are inclusive and must lie within actualArray.
            for (int i = start; i <= end ; ++i)
            {
                estimatedArray[i] += PeakMath.peakValueWidthSquared(i, amplitude, position, width2);
            }
        }
        double ss =0.;
        for (int i = start; i <= end ; ++i)
        {
            final double diff = estimatedArray[i] - actualArray[i];
            // One point with model value 3 and data value 1 adds (3-1)^2 = 4.
            ss += diff * diff;
        }
        return ss;
    }
}
