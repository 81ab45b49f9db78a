/*
 * Scores how well alignment settings fit a spectrum, and makes a zero-padded, double-resolution
 * copy of a spectrum. For each compound cluster, the peaks above a height threshold are converted
 * into spectrum units and rendered into a buffer as long as the spectrum. The buffer is then
 * compared with the measured data over the union of the peak ranges. Two percentage scores are
 * computed per cluster, and the highest value of each across all clusters is returned.
 * doubleResolution doubles the FID length and the header's point count, then rebuilds the data
 * from the padded FID.
 */
package bratenia.ccma.application.research;

import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.PeakMath;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.core.views.simulation.peaks.PeakSpectrumSimulator;
import bratenia.ccma.core.views.simulation.peaks.SimulatedPeak;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Scoring calculator
 */
public final class ResearchScoring {

  /**
   * Compute scores for rSquare and cosineWeight
   */
  public static double[] computeScores(AlignmentSettings settings, Spectrum s) {
    // Index 0 holds the rSquared score and index 1 the min/max overlap score. Both stay 0 when
    // settings is null or when no peak clears the height threshold.
    double[] scores = new double[]{0.0d, 0.0d};

    if (null == settings) { return scores; }

    final double srf = s.getScale();
    // Multiplies widths by the inverse of the point spacing, so the widths become counts of
    // points.
    final double stf = 1 / s.getPointSpacing();
    final double[] specReals = s.getData();
    // Peaks below 1e-5 of the scale are skipped. For example, a scale of 2000 gives a threshold of
    // 0.02.
    final double minHeight = 1.0e-5d * srf;
    double rSquared = 0.0d, cosineWeight = 0.0d;

    for (int compoundIndex = 0; compoundIndex < settings.getClusterCount(); ++compoundIndex) {
      int peakCount = settings.getPeakCount(compoundIndex);
      Range simRange = null;
      List<SimulatedPeak> fittedPeaks = new ArrayList<>();
      for (int peakIndex = 0; peakIndex < peakCount; ++peakIndex) {
        double h = settings.getPeakIntensity(compoundIndex, peakIndex) * srf;
        if (h < minHeight) { continue; }
        double w = settings.getPeakWidth(compoundIndex, peakIndex) * stf;
        // Despite its name, this holds the peak position converted from PPM into points.
        double ppm = s.convert(RangeUnit.PPM, RangeUnit.PTS, settings.getPeakPosition(compoundIndex, peakIndex));
        Range r = PeakMath.peakRange(ppm, w, 0.85d);
        // Builds the union of all peak ranges in the cluster, so the sums below cover every peak
        // of the cluster.
        simRange = (null == simRange) ? r : simRange.union(r);
        fittedPeaks.add(SimulatedPeak.create(h, ppm, w));
      }

      // A cluster whose peaks were all skipped contributes nothing to either score.
      if (null != simRange) {
        double[] simReals = new double[s.size()];
        for (int idx = simRange.toIntRange().lower(); idx <= simRange.toIntRange().upper(); ++idx) {
          
        }

        // make simulated spectrum
        final SimulatedPeak[] peaks = fittedPeaks.toArray(new SimulatedPeak[fittedPeaks.size()]);
        final PeakSpectrumSimulator simulator = new PeakSpectrumSimulator(peaks);
        // Renders every fitted peak into simReals, the single channel given to the simulator.
        simulator.render(false, new double[][]{simReals});

        // These accumulate, over the cluster range, the cross product, the energy of the simulated
        // data, the energy of the measured data, and the pointwise maxima and minima.
        double sAxf2 = 0.0d, sy2 = 0.0d, sy2Norm = 0.0d, min = 0.0d, max = 0.0d;
        for (int idx = simRange.toIntRange().lower(); idx <= simRange.toIntRange().upper(); ++idx) {
          sAxf2 += simReals[idx] * specReals[idx];
          sy2 += simReals[idx] * simReals[idx];
          sy2Norm += specReals[idx] * specReals[idx];
          max += Math.max(simReals[idx], specReals[idx]);
          min += Math.min(simReals[idx], specReals[idx]);
        }
        // Computes the squared cosine similarity times 100. For example, sim [1,2] and spec [2,4]
        // give 10*10/5/20*100 = 100. Math.max keeps the best cluster.
        rSquared = Math.max(rSquared, (sAxf2 * sAxf2) / sy2 / sy2Norm * 100.0d);
        // Divides the sum of pointwise minima by the sum of pointwise maxima, times 100. For
        // example, sim [1,2] and spec [2,1] give 2/4*100 = 50.
        cosineWeight = Math.max(cosineWeight, min / max * 100.0d);

      } // simRange != null
    } // for each compound...
    scores[0] = rSquared;
    scores[1] = cosineWeight;
    return scores;
  }

  /**
   * Doubles the resolution of a spectrum by padding the fid to twice its length
   * 
   * @param s The given spectrum
   * @return a double resolution clone of the given spectrum
   */
  public static Spectrum doubleResolution(Spectrum s) {
    // Runs before the FID is read, so that the FID is taken from the updated spectrum.
    s.update(true, false);

    ComplexValue[] cvalues = s.getFid();
    // Zero-fills the FID to twice its length, for example from 8192 to 16384 points.
    ComplexValue[] newFID = FidUtils.padFid(cvalues, cvalues.length * 2);
    // Frequency, sweep width, center and reference are kept, while the acquisition time and point
    // count are doubled, so the same sweep width is spread over twice as many points.
    SpectrumHeader oldHeader = s.getHeader(), newHeader = new SpectrumHeader(oldHeader.getFrequency(), oldHeader.getSweepWidth(), oldHeader.getAcquisitionTime() * 2.0d, oldHeader.getPointCount() * 2.0d, oldHeader.getCenter(), oldHeader.getReference());

    // The copy receives the padded FID, the new header and freshly phase-corrected data. The input
    // spectrum itself is changed only by the update call above.
    Spectrum r = new Spectrum(s);
    r.setFid(newFID);
    r.setHeader(newHeader);
    r.setData(FidUtils.phaseCorrect(newFID));

    return r;
  }

}
