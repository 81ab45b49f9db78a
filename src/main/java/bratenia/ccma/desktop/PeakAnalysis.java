package bratenia.ccma.desktop;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.model.spectrum.Converter;
import bratenia.ccma.core.model.spectrum.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.core.model.spectrum.action.RegionDeletion;
import bratenia.ccma.autophase.Detector;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.cluster.Filter;
import bratenia.utils.Strings2;
import bratenia.utils.logging.Log;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.VectorMath;
import bratenia.utils.ranges.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A utility class.
 */
public final class PeakAnalysis {

	/**
	 * The minimum and maximum data values between indeces "i" and "j". If both are -1, then the range is the whole set.
	 */
	public static final Range minMaxRange(double[] data, int i, int j) {
		// When both i and j are -1 the scan covers the whole array; otherwise i and j are
		// inclusive indices and must lie inside data.
		Preconditions.checkArgument(data != null);
		Preconditions.checkArgument(data.length != 0);
		Preconditions.checkArgument(j >= i);

		if (i == -1 && j == -1) {
			i = 0;
			j = data.length - 1;
		}
		double min = data[i];
		double max = data[i];
		for (int k = i + 1; k <= j; k++) {
			min = Math.min(min, data[k]);
			max = Math.max(max, data[k]);
		}
		return new Range(min, max);
	}

	/**
	 * Calculates the area under a vector the default way.
	 *
	 * @param data
	 * @param range a range of between 0 and 1, indicating the range as a percentage of the data.
	 *
	 * @return the area under the peak or region
	 */
	public static final double areaUnder(final double[] data, Range range) {
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException();
		}

		if (range == null) {
			range = Range.EMPTY;
		}
		if (range.width() == 0) {
			return 0.0;
		}
		// we're working with indeces less 1/2, and open intervals, so area
		// nearest the left edge or part of index 0 is data[0], not data[-1].
		Range s = new Range(0, data.length);
		
		final double left = s.project(range.lower());
		final double right = s.project(range.upper());

		// 0 <= left <= right <= data.length
		// left and right are rational numbers in range
		// ceil(left) and floor(right) is the first and last index of the fully
		// contained doubles. may be (1 (ceil(.23)) > 0 (floor(.8)))
		final int lastElement = data.length - 1;
		// The first and last whole indices inside [left, right]. For data of length 4, if the
		// range [0.1, 0.6] projects to left 0.4 and right 2.4, then firstFC is 1 and lastFC is 2:
		// one full segment from 1 to 2, plus partial pieces on 0.4..1 and 2..2.4.
		final int firstFC = (int) Math.ceil(left);
		final int lastFC = (int) Math.floor(right);

		// True when both ends fall inside one unit interval, e.g. left 0.23 and right 0.8 give
		// firstFC 1 and lastFC 0. Only the last block adds area in that case.
		final boolean areaIsFractionOfWholeTrapezoid = firstFC > lastFC;
		double area = 0.0;

		for (int i = firstFC; i < lastFC; i++) {

			// correctly handle the case when dealing with the last point.
			final double y1 = data[i];
			// right may reach data.length, so the segment after the last sample is treated as flat
			// at the last value.
			final double y2 = (i >= lastElement ? data[i] : data[i + 1]);
			area += trapezoidArea(i, y1, i + 1, y2);
		}

		// left 0<= left <right <= (data.length) how much
		double remain = firstFC - left;

		// The left piece runs from left up to firstFC along the line from data[firstFC - 1] to
		// data[firstFC]. That line is flat when firstFC is past the last index.
		if (remain != 0.0 && !areaIsFractionOfWholeTrapezoid) {
			assert firstFC > 0;

			boolean useLastElement = firstFC > lastElement;

			// y1 = value at firstFC - 1
			// y2 = value at firstFC, or at firstFC - 1 past the end

			double y2 = (useLastElement ? data[firstFC - 1] : data[firstFC]);
			double y1 = data[firstFC - 1];
			double n = (useLastElement ? 0.0 : y2 - y1);

			// y = mx + b, therefore b = y-mx

			double b = y1 - n * (firstFC - 1);
			final double x1 = firstFC - remain;
			final double y1Interpolated = n * x1 + b;
			final double x2 = firstFC;
			final double y2AboveX2Edge = useLastElement ? y1 : y2;
			area += trapezoidArea(x1, y1Interpolated, x2, y2AboveX2Edge);
		}

		// right = lastFC+remain
		remain = right - lastFC;

		// The right piece runs from lastFC to right along the line from data[lastFC] to
		// data[lastFC + 1]. That line is flat when lastFC is the last index.
		if (remain != 0.0 && !areaIsFractionOfWholeTrapezoid) {
			assert lastFC < data.length;

			boolean useLastElement = lastFC == lastElement;
			double y1 = data[lastFC];
			double y2 = (useLastElement ? y1 : data[lastFC + 1]);
			double n = (useLastElement ? 0.0 : y2 - y1);
			double b = y1 - n * lastFC;
			final double x1 = lastFC;
			final double y1AboveX1Edge = y1;
			final double x2 = lastFC + remain;
			final double y2Interpolated = n * x2 + b;
			area += trapezoidArea(x1, y1AboveX1Edge, x2, y2Interpolated);
		}

		// Both ends lie on the one segment from lastFC to firstFC. The line is evaluated at left
		// and right, so the area is the trapezoid under that line between them.
		if (areaIsFractionOfWholeTrapezoid) {
			assert area == 0 && firstFC - lastFC == 1 && lastFC < data.length && firstFC <= data.length;

			boolean useLastElement = firstFC == data.length;

			double y1, y2, n, b, x1, x2;
			y1 = data[lastFC];
			y2 = (useLastElement ? data[lastFC] : data[firstFC]);
			n = (useLastElement ? 0.0 : y2 - y1);
			b = y1 - n * (lastFC);

			x1 = left;
			y1 = (n * x1) + b;
			x2 = right;
			y2 = (n * x2) + b;

			area += trapezoidArea(x1, y1, x2, y2);
		}
		return area;
	}

	/**
	 * The area of a trapezoid, that might contain a y=0 point interior to it.
	 *
	 * @param x1 x-coord
	 * @param y1 y-coord
	 * @param x2 x-coord
	 * @param y2 y-coord
	 *
	 * @return the area
	 */
	protected static final double trapezoidArea(final double x1, final double y1, final double x2, final double y2) {
		if (x1 == x2) {
			return 0.0;
		}
		// With opposite signs the segment is split at its zero crossing x0, so each half has one
		// end on y = 0.
		if (((y1 > 0) && (y2 < 0)) || ((y1 < 0) && (y2 > 0))) {
			// trapazoid spans zero
			double slope01, slope20;			
			double x0 = 0, y0 = 0;
			slope01 = ((y1 - y2) / (x1 - x2));
			slope20 = slope01;
			x0 = x1 - (y1 / slope20);
			return (trapezoidArea(x1, y1, x0, y0) + trapezoidArea(x0, y0, x2, y2));
		}
		

		// This equals (y1 + y2) / 2 times the width, so the area is signed and parts below zero
		// subtract. For y1 = 2 and y2 = -2 over a width of 2 the result is 0.
		return Math.abs(x1 - x2) * (Math.min(y1, y2) + Math.abs(y1 - y2) / 2);
	}

	/**
	 * Converts function y to y' in place.
	 *
	 * @param data the vector to be differentiated
	 */
	public static final void differentiate(double[] data) {
		if (data == null || data.length <= 1) {
			return;
		}

		// Forward difference: ascending order reads data[i + 1] before it is overwritten. The last
		// element is left unchanged.
		for (int i = 0; i < data.length - 1; i++) {
			data[i] = data[i + 1] - data[i];
		}
	}

	/**
	 * @param s
	 * @param n the size that the window will resize to
	 *
	 * @return
	 */

	public static double areaExcludingRegions(final Spectrum s, final int n) {
		int size = s.size();
		double[] baseline = new double[size];
		// Mask is 1 everywhere and 0 on excluded ranges clipped to [0, size - 1].
		VectorMath.fill(baseline, 1);
		Collection<IntRange> deletions = collectRangeIntervals(s, true);
		deletions.forEach(i -> {
			IntRange r = new IntRange(0, size - 1);
			IntRange net = i.intersect(r);
			if (net != null) {
				net.forEach(j -> baseline[j] = 0);
			}
		});

		// A clone is passed so the spectrum's own array is not handed to the integration.
		return integrateAgainstBaseline(s.getData().clone(), baseline, n);
	}

	public static List<IntRange> regionDeletionRanges(final Spectrum s) {
		List<IntRange> intervals = new ArrayList<>();

		for (int i = 0; i < s.getActions().size(); i++) {
			Action action = s.getActions().get(i);
			// The cast below relies on every action whose text contains this phrase being a
			// RegionDeletion; any other type would throw ClassCastException.
			if (s.getActions().get(i).toString().contains("Region Deletion")) {
				intervals.add(((RegionDeletion) action).getRange().toIntRange());
			}
		}

		return intervals;
	}

	/**
	 * @param source
	 * @param baseline mask of 1s and 0s
	 * @param n        the size that the window will resize to
	 *
	 * @return
	 */
	public static double integrateAgainstBaseline(double[] source, double[] baseline, final int n) {
		return VectorMath.meanOfWindowedStdDevs(source, baseline, -1, -1, n);
	}

	/**
	 * Estimates the noise standard deviation from the rises and falls in the last points of the data.
	 *
	 * @param s
	 *
	 * @return the estimated noise standard deviation, never less than 1e-12.
	 */
	public static final double estimateNoise(final Spectrum s) {

		double[] data = s.getData();
		double spectralWidth = s.getSweepWidth();

		if (data == null || data.length <= 0 || spectralWidth <= 0) {
			throw new IllegalArgumentException();
		}

		final double minNoise = 0.000000000001;

		double estimatedNoiseSTD = minNoise;

		final double ppmOfNoise = 0.2f;

		// Fewer than 10 points skips the estimate and returns the 1e-12 floor.
		boolean enoughPoints = ((data != null) && (data.length >= 10) && (spectralWidth > 0));

		if (enoughPoints) {
			int ndp = data.length;
			// Example: sweep width 5000 gives the last 1000 points as the noise window.
			int nOfNoise = (int) (ppmOfNoise * spectralWidth);
			nOfNoise = Math.min(nOfNoise, ndp);
			int startNoisePoints = ndp - nOfNoise;

			assert startNoisePoints > 1 && startNoisePoints < ndp;

			boolean isIncreasing = (data[startNoisePoints + 1] - data[startNoisePoints]) >= 0;
			double runningTotal = 0.0;

			ArrayList<Double> peaks = new ArrayList<>(nOfNoise);

			// Splits the window into monotone runs and records each finished run's total rise or
			// fall as a positive size. The final run in progress is never recorded.
			for (int i = startNoisePoints; i < ndp - 1; i++) {
				double dist = data[i + 1] - data[i];
				if (isIncreasing) {
					if (dist > 0) {
						runningTotal += dist;
					} else {
						peaks.add(Double.valueOf(runningTotal));
						runningTotal = dist;
						isIncreasing = false;
					}
				} else {
					// case decreasing
					if (dist < 0) {
						runningTotal += dist;
					} else {
						peaks.add(Double.valueOf(-runningTotal));
						runningTotal = dist;
						isIncreasing = true;
					}
				}
			}

			peaks.trimToSize();

			if (peaks.size() > 0) {
				double[] alternating = new double[peaks.size()];
				for (int i = 0; i < alternating.length; i++) {
					alternating[i] = peaks.get(i).doubleValue();
				}
				estimatedNoiseSTD = VectorMath.standardDeviation(alternating);
			} else {
				Log.info("Warning: data appears noiseless.  Set noiseSTD to " + minNoise);
				estimatedNoiseSTD = minNoise;
			}
		}

		// The floor keeps the result strictly positive.
		return (estimatedNoiseSTD < minNoise) ? minNoise : estimatedNoiseSTD;
	}

	/**
	 * return whether or not the ppm value is within a distance of 8.0 of the provided peak
	 */
	public static final boolean isWithinTolerance(Peak p, double ppm) {
		Preconditions.checkNotNull(p);
		// NaN and infinite ppm always fail. The 8.0 bound is inclusive.
		return (!(Double.isInfinite(ppm)) && !Double.isNaN(ppm)
				&& (Math.abs(p.getPosition() - ppm) <= 8.0));
	}

	/**
	 * @param s               the spectrum in which to search for peaks
	 * @param ppmRange
	 * @param maxNoOfPoints   no more than this number of peaks will be returned
	 * @param minPeakIntensity peaks can't be that close to zero
	 * @param requireBoth     require a half width to be found on both sides of the peak.
	 *
	 * @return
	 */
	public static final List<double[]> findPeaksInRange(final Spectrum s, final Range ppmRange, final int maxNoOfPoints,
			final double minPeakIntensity, final boolean requireBoth, final boolean verboseOutput) {

		double[] data = s.getData();
		double frequency = s.getFrequency();
		double sweepWidth = s.getSweepWidth();
		double reference = s.convert(RangeUnit.PPM, RangeUnit.PTS, 0);

		return findProminentPeaks(data, sweepWidth, frequency, reference, ppmRange, maxNoOfPoints, minPeakIntensity,
				requireBoth, !verboseOutput);
	}

	/**
	 * Finds max peak data in a data set.
	 *
	 * @param data            the data
	 * @param sweepWidth
	 * @param frequency
	 * @param reference       the data point associated with 0 ppm
	 * @param ppmRange        the ppm range
	 * @param maxNoOfPoints   no more than this number of peaks will be returned
	 * @param minPeakIntensity peaks can't be that close to zero
	 * @param requireBoth     require a half width to be found on both sides of the peak.
	 *
	 * @return vector (V) of triplets {intensity, position in points, half width in points}
	 */
	public static final List<double[]> findProminentPeaks(final double[] data, final double sweepWidth,
			final double frequency, final double reference, final Range ppmRange, final int maxNoOfPoints,
			final double minPeakIntensity, final boolean requireBoth, final boolean quiet) {

		boolean dataOK = true;

		final List<double[]> v = Lists.newLinkedList();

		final int n = data.length;

		// Bad parameters give an empty list. Fewer than 1000 points are rejected as well.
		if (n < 1_000 || sweepWidth <= 0. || frequency <= 0. || reference < 0. || reference >= n || ppmRange == null || maxNoOfPoints <= 0) {
			Log.info("findProminentPeaksInRange: bad parameters received");
			dataOK = false;
		}

		Range peakRange = null;
		double pointsPerPpm = 0;

		if (dataOK) {
			// Example: 65536 points, frequency 600 and sweep width 12000 give 3276.8 points per
			// ppm.
			pointsPerPpm = (n * frequency) / (sweepWidth);
			// Points run opposite to ppm from the reference, so the upper ppm bound gives the
			// lower index. Both ends are clamped to [0, n - 1].
			double peakMax = (reference - ppmRange.upper() * pointsPerPpm);
			double peakMin = reference - ppmRange.lower() * pointsPerPpm;

			double i = Math.max(0, peakMax);
			double j = Math.min(data.length - 1, peakMin);

			peakRange = new Range(i, j);

			if (!quiet) {
				Log.info("Finding prominent peaks between " + (int) i + " and " + (int) j);
			}
		}
		if (dataOK) {

			double[] peaks = findHighestPeaks(data, peakRange, maxNoOfPoints, minPeakIntensity);
			// for each peak get the particulars for the triplet
			for (double d : peaks) {
				int peakIndex = (int) Math.round(d);

				// Peaks that refinePeak rejects are dropped, so the list can be shorter than
				// maxNoOfPoints. Order stays highest intensity first.
				double[] pv = refinePeak(peakIndex, data, requireBoth);
				if (pv != null) {
					assert pv.length == 3;
					v.add(pv);
				}
			}
		}

		return v;
	}

	/**
	 * Use linear interpolation to create a new vector
	 *
	 * @param data the vector to create a new vector from
	 * @param n    the length of the new vector.
	 *
	 * @return the resampled vector.
	 */
	public static final double[] resample(final double[] data, final int n) {
		// Only same length or longer is accepted.
		if ((data == null) || (n <= 0) || (n < data.length)) {
			throw new IllegalArgumentException();
		}

		if (data.length == n) {
			// Equal length returns the same array, not a copy.
			return data;
		}

		double[] v = new double[n];
		double newSize = data.length - 1;
		// Maps new indices onto old positions so both end points coincide. For 3 points resampled
		// to 5 the positions are 0, 0.5, 1, 1.5, 2.
		double toSigma = newSize / (double) (n - 1);
		double sigma = 0.0F;
		for (int i = 0; i < n; i++) {
			sigma = toSigma * i;

			int lower = (int) Math.floor(sigma);
			int upper = (int) Math.min(data.length - 1, Math.ceil(sigma));
			if (lower == upper) {
				v[i] = data[lower];
			} else {
				// value is equal to m*(pos - lower) + data[lower]

				double m = (data[upper] - data[lower]) / (upper - lower);
				double value = m * (sigma - lower) + data[lower];
				v[i] = value;
			}
		}
		return v;
	}

	/**
	 * @param data
	 * @param peakCenter
	 * @param peakValue
	 * @param requireBoth
	 *
	 * @return the half width at half height, or -1 if none was found
	 */
	private static final double halfWidthAt(final double[] data, double peakCenter, double peakValue,
			final boolean requireBoth) {
		if (data == null) {
			throw new IllegalArgumentException();
		}

		double halfWidth = -1;
		double halfHeight = -1;

		// a half-height point closer than this multiple of the last rise is discarded
		final double maxFactor = 5.0;

		int length = data.length;
		int center = (int) Math.round(peakCenter);

		// advance center to peak

		if (center > 0 && data[center - 1] > data[center]) {
			center--;
		}

		if (center < length - 1 && data[center + 1] > data[center]) {
			center++;
		}

		if (center < 0 || center >= length) {
			Log.info("can't find halfwidth: bad peakCenter");
			return halfWidth;
		}

		if (peakValue <= 0) {
			return halfWidth;
		}

		int peakAtThis;
		int peakLeft, peakRight;
		peakAtThis = center;
		peakLeft = center;
		peakRight = center;
		int previousMin;

		final double halfHeightThreshold = halfHeight = peakValue / 2.0;

		assert (halfHeight > 0);

		previousMin = 0;
		// Walk outward while above half height. Reaching index 1 counts as no crossing on this
		// side.
		for (peakLeft = center; data[peakLeft] > halfHeightThreshold; peakLeft--) {
			if (peakLeft <= 1) {
				peakLeft = peakAtThis;
				break;
			}

			// Records the distance of the outermost point where the data rises again going
			// outward.
			if (peakLeft > 0 && (data[peakLeft - 1] > data[peakLeft])) {
				previousMin = Math.abs(peakAtThis - peakLeft);
			}
		}

		// A crossing closer than 5 times the distance of that rise is discarded. A rise at 2
		// points and a crossing at 8 gives 8 < 10, so the side is rejected. With no rise
		// previousMin is 0 and the side is kept.
		boolean isStoppingAtBeginningOfPrecipDrop = (Math.abs(peakLeft - peakAtThis) < (previousMin * maxFactor));

		if (isStoppingAtBeginningOfPrecipDrop) {
			peakLeft = peakAtThis;
		}

		previousMin = 0;

		for (peakRight = center; data[peakRight] > halfHeightThreshold; peakRight++) {
			if (peakRight >= length - 1) {
				peakRight = peakAtThis;
				break;
			}

			if ((peakRight < length - 1) && (data[peakRight + 1] > data[peakRight])) {
				previousMin = Math.abs(peakAtThis - peakRight);
			}
		}

		boolean isStoppingAtEndOfPrecipDrop = Math.abs(peakRight - peakAtThis) < (previousMin * maxFactor);

		if (isStoppingAtEndOfPrecipDrop) {
			peakRight = peakAtThis;
		}

		double postHeightLeft = -1.0F;
		double postHeightRight = -1.0F;

		if (peakLeft != peakAtThis) {
			double heightLeft = data[peakLeft];
			postHeightLeft = PeakMath.halfWidth(peakValue, peakCenter, peakLeft, heightLeft);
		}

		if (peakRight != peakAtThis) {
			double heightRight = data[peakRight];
			postHeightRight = PeakMath.halfWidth(peakValue, peakCenter, peakRight, heightRight);
		}

		// protect against downstream ops.
		if (Double.isNaN(postHeightLeft) || Double.isInfinite(postHeightLeft)) {
			postHeightLeft = -1.0;
		}
		if (Double.isNaN(postHeightRight) || Double.isInfinite(postHeightRight)) {
			postHeightRight = -1.0;
		}

		double postHeight = -1.0F;

		// Two sides are averaged. With requireBoth a single side gives -1; otherwise the one side
		// found is used.
		if (postHeightLeft > 0.0 && postHeightRight > 0.0) {
			postHeight = (postHeightLeft + postHeightRight) / 2.0;
		} else {
			if (requireBoth) {
				// nothing
			} else if (postHeightLeft > 0) {
				postHeight = postHeightLeft;
			} else if (postHeightRight > 0) {
				postHeight = postHeightRight;
			}
		}

		halfWidth = postHeight;

		return halfWidth;
	}

	/**
	 * @param data
	 * @param range
	 * @param maxNoOfPeaks
	 * @param threshold
	 *
	 * @return
	 */
	public static final double[] findHighestPeaks(double[] data, Range range, final int maxNoOfPeaks,
			final double threshold) {

		double[] v = new double[0];

		final int right = (int) Math.round(range.lower());
		final int left = (int) Math.round(range.upper());

		TreeMap<Double, Double> peakList = Maps.newTreeMap();

		// Invalid input gives an empty array rather than an exception. The end points of the range
		// are never candidates because both neighbours are needed.
		if (data == null || right < 0 || left >= data.length || (left - right) < 2 || maxNoOfPeaks <= 0 || threshold < 0.0) {
			Log.info("findHighestPeaksInRange failed: illogical parameters");
		} else {

			assert left - right >= 2 : "assertion 1";
			for (int i = right + 1; i <= left - 1; i++) {
				if (data[i] >= threshold) {
					if (data[i] >= data[i - 1] && data[i] >= data[i + 1]) {
						// Keyed by intensity, so equal heights overwrite each other and the later
						// index wins. On a flat top every equal point qualifies, and the rightmost
						// one is kept.
						peakList.put(data[i], (double) i);
						// Evicts the lowest intensity, so at most maxNoOfPeaks of the highest
						// maxima remain.
						if (peakList.size() > maxNoOfPeaks) {
							peakList.remove(peakList.firstKey());
						}
					}
				}
			}

			int ln = peakList.size();

			assert ln <= maxNoOfPeaks : "assertion 2";

			Double[] peakAr = new Double[ln];
			peakAr = peakList.values().toArray(peakAr);
			v = new double[ln];
			for (int i = 0; i < v.length; i++) {
				// Reversing the ascending key order returns positions from the highest intensity
				// to the lowest.
				v[i] = peakAr[(ln - 1) - i].doubleValue();
			}
		}

		return v;
	}

	/**
	 * Refine peak creates the info to be inserted into vector v.
	 *
	 * @param peakIndex         the index of the peak that will be used then modified.
	 * @param data
	 * @param requiresBothSides require a half width on both sides of the peak. There is a parallel of this in
	 *                          halfWidthAt, make sure updated to both
	 *
	 * @return a triplet of doubles {intensityAxis, rangeAxis, widthAtHalfHeight}, or null
	 */
	private static final double[] refinePeak(final int peakIndex, double[] data, final boolean requiresBothSides) {

		int bestPeakIndex = peakIndex;

		double[] peakTuple = null;

		double sigma = 0;
		int nbrNearer = bestPeakIndex;
		// find the higher neighbour of peakIndex, checking the bounds
		// to protect against index out of bounds exception.
		int candIndex = nbrNearer - 1;
		double leftCand = 0.0;
		if (candIndex >= 0 && candIndex < data.length) {
			leftCand = data[candIndex];
		}
		candIndex = bestPeakIndex + 1;
		double rightCand = 0.0;
		if (candIndex >= 0 && candIndex < data.length) {
			rightCand = data[bestPeakIndex + 1];
		}
		// Pairs the peak with its higher neighbour; a neighbour outside the array counts as 0.
		// nbrLeft and nbrRight are that pair in index order.
		nbrNearer = (leftCand > rightCand ? bestPeakIndex - 1 : bestPeakIndex + 1);
		int nbrLeft = (nbrNearer < bestPeakIndex ? nbrNearer : bestPeakIndex);
		int nbrRight = (nbrNearer < bestPeakIndex ? bestPeakIndex : nbrNearer);

		// The pair must sit away from both array ends, because the tweak below reads data[nbrLeft
		// - 1].
		boolean nearerHasSupportInBoth = (nbrLeft > 2 && nbrRight < data.length - 1);

		double peakIntensity = data[nbrLeft];
		double halfWidth = halfWidthAt(data, nbrLeft, peakIntensity, requiresBothSides);
		boolean shouldFindPeak = nearerHasSupportInBoth && (halfWidth != -1);
		if (shouldFindPeak) {
			peakTuple = new double[3];
			// if left half and right half are linearly decreasing the center is
			// at the correct location
			double tweak = data[nbrRight] - data[nbrLeft];

			// Ratio of the step across the pair to the step into nbrLeft, clamped to [-1, 1]. For
			// data[L-1] = 6, data[L] = 10, data[R] = 8 the tweak is -0.5 and the center becomes L
			// + 0.25.
			tweak /= data[nbrLeft] - data[nbrLeft - 1];

			if (tweak > 1.0) {
				tweak = 1.0;
			}
			if (tweak < -1.0) {
				tweak = -1.0;
			}

			// tweak is now between -1 and 1

			// element 0
			peakIntensity = peakTuple[0] = (data[nbrLeft] > data[nbrRight] ? data[nbrLeft] : data[nbrRight]);

			// element 1

			sigma = (0.5) * (1.0 + tweak); // (1 + tweak)/2 = 0.5 + 0.5tweak
			peakTuple[1] = nbrLeft + sigma;
			assert peakTuple[1] <= nbrRight && peakTuple[1] >= nbrLeft : "tweaked center too far";
			// The half width is measured again at the interpolated center. A failure there drops
			// the peak.
			double halfWidthAtTweak = halfWidthAt(data, peakTuple[1], peakTuple[0], requiresBothSides);
			if (halfWidthAtTweak == -1.0) {
				peakTuple = null;
			} else {
				peakTuple[2] = halfWidthAtTweak;
			}
		}
		return peakTuple;
	}

	/**
	 * Collects the region deletions (optionally), the configured water range and the detected region as merged
	 * ranges.
	 *
	 * @param s
	 * @param withDRegion
	 *
	 * @return
	 */
	public static Collection<Range> collectRanges(final Spectrum s, boolean withDRegion) {
		Collection<Range> ranges = new ArrayList<Range>();
		List<Range> deletions = new ArrayList<>();
		if (withDRegion) {
			// Region deletions are held in points and converted to ppm, to match the configured
			// ranges, which are used as ppm.
			deletions = regionDeletionRanges(s).stream().map(r -> toSampleRange(r.toRange(), RangeUnit.PTS, RangeUnit.PPM, s)).collect(Collectors.toList());
		}
		Collection<Range> usedRegions = parseRanges(Config.getString("processor.water.detect.range"));
		deletions.addAll(usedRegions);
		deletions.add(toSampleRange(Detector.detect(s, true), RangeUnit.PTS, RangeUnit.PPM, s));
		Collection<Range> merged = Range.merge(deletions);
		return merged;
	}

	/**
	 * @param s
	 * @param withDRegion
	 *
	 * @return
	 */
	public static Collection<IntRange> collectRangeIntervals(final Spectrum s, boolean withDRegion) {
		Collection<IntRange> iRanges = new ArrayList<>();
		List<IntRange> deletions = new ArrayList<>();
		if (withDRegion) {
			deletions = regionDeletionRanges(s);
		}
		// Here everything stays in points, so the configured ppm ranges are converted the other
		// way.
		Collection<IntRange> usedRegions = rangeIntervalsFor(Config.getString("processor.water.detect.range"), s);
		deletions.addAll(usedRegions);
		deletions.add(Detector.detect(s, true).toIntRange());
		if (IntRange.merge(deletions) != null) {
			iRanges.addAll(IntRange.merge(deletions));
		}
		return iRanges;
	}

	/**
	 * @param ppmRangeString
	 * @param s
	 * 
	 * @return
	 */
	public static Collection<IntRange> rangeIntervalsFor(final String ppmRangeString,final Spectrum s) {
		ArrayList<IntRange> iRanges = new ArrayList<>();
		Arrays.asList(Strings2.toRangeArray(ppmRangeString)).forEach(wr -> {
			iRanges.add(PeakAnalysis.toSampleRange(wr, RangeUnit.PPM, RangeUnit.PTS, s).toIntRange());
		});
		return iRanges;
	}
	/**
	 * @param ranges
	 * 
	 * @return
	 */
	public static Collection<Range> parseRanges(final String ranges) {
		return Arrays.asList(Strings2.toRangeArray(ranges));
	}

	/**
	 * @param source
	 * @param from
	 * @param to
	 * @param s
	 *
	 * @return
	 */
	public static Range toSampleRange(final Range source, final RangeUnit from, final RangeUnit to, final Spectrum s) {

		double pts0 = s.convert(from, to, source.lower());
		double pts1 = s.convert(from, to, source.upper());

		// The conversion can reverse order, since ppm and points run in opposite directions, so
		// the bounds are reordered.
		double ptsA = (Math.min(pts0, pts1));
		double ptsB = (Math.max(pts0, pts1));

		return new Range(ptsA, ptsB);
	}

	/**
	 * @param s
	 * @param ranges
	 *
	 * @return
	 */
	public static List<IntRange> toSortedIntervals(final Spectrum s, final Collection<Range> ranges) {
		ArrayList<Range> rs = new ArrayList<>(Range.merge(ranges));
		IntRange truncator = new IntRange(0, s.getData().length - 1);
		// Merged in ppm, then converted, clipped to the data and dropped if fully outside, then
		// sorted by lower index.
		return rs.stream().map(r -> toSampleRange(r, RangeUnit.PPM, RangeUnit.PTS, s).toIntRange().intersect(truncator))
				.filter(r -> r != null).sorted(Comparator.comparingInt(IntRange::lower)).collect(Collectors.toList());
	}

	/**
	 * @param s
	 * @param ranges
	 *
	 * @return
	 */
	public static List<IntRange> toSortedIntervalsVarargs(final Spectrum s, final Range... ranges) {
		return toSortedIntervals(s, Arrays.asList(ranges));
	}

	/**
	 * Average data value over the given ranges.
	 *
	 * @param s
	 * @param ranges
	 *
	 * @return
	 */
	public static double averageArea(final Spectrum s, final Collection<IntRange> ranges) {
		double[] data = s.getData();
		double sum = 0D;
		int totalLength = 0;
		for (IntRange r : ranges) {
			totalLength += (r.length());
			sum += VectorMath.sum(data, r.lower(), r.upper());
		}
		// An empty collection gives 0 / 0, which is NaN.
		double average = sum / totalLength;
		return average;

	}

	/**
	 * @param s1
	 * @param s2
	 * @param intersection0
	 * @param intersection1
	 *
	 * @return
	 */
	public static double computeRatio(Spectrum s1, Spectrum s2, Range[] intersection0, Range[] intersection1) {

		double scaleRatio = (s1.getScale() / s2.getScale());

		if (intersection0 == null) {
			return scaleRatio;
		}

		if (intersection0.length == 0) {
			return scaleRatio;
		}

		Double ratio;
		Double value2 = computeRatioTerm(s2, intersection0, intersection1);
		Double value1 = computeRatioTerm(s1, intersection0, intersection1);

		// Either term being NaN (no overlapping intervals) falls back to the scale ratio.
		if (!value2.isNaN() && !value1.isNaN()) {

			ratio = value1 / value2;

		} else {
			ratio = (scaleRatio);
		}

		return ratio;
	}

	/**
	 * @param s
	 * @param intersection0
	 * @param intersection1
	 *
	 * @return
	 */
	public static Double computeRatioTerm(Spectrum s, Range[] intersection0, Range[] intersection1) {

		boolean v = true;
		Log.info(v, Strings2.banner("-"));
		Log.info(v, Strings2.banner("----------- calculation of ratio ----------"));
		Log.info(v, Strings2.banner("-"));

		List<IntRange> sortedI1 = PeakAnalysis.toSortedIntervalsVarargs(s, intersection0);
		List<IntRange> sortedI2 = PeakAnalysis.toSortedIntervalsVarargs(s, intersection1);

		ArrayList<IntRange> intersectingSortedRanges = IntRange.intersection(sortedI1, sortedI2);
		if (intersectingSortedRanges.size() == 0) {
			return Double.NaN;
		}

		return averageArea(s, intersectingSortedRanges);
	}

	/**
	 * @param s
	 *
	 * @return
	 */
	public static Range rangeOfTrace(Spectrum s) {
		double last = s.ppmAt(s.getData().length - 1);
		double first = s.ppmAt(0);
		// Built as (last, first), so when ppm falls along the index the lower bound comes first.
		Range traceRange = new Range(last, first);
		return traceRange;
	}

	/**
	 * Replaces data in s
	 * 
	 * @param s
	 * @param newData
	 */
	public static void applyData(Spectrum s, double[] newData) {
		s.setData(newData);
		// The fid is rebuilt from the new data and the tag is cleared before update, so no state
		// from the old data remains.
		s.setFid(Converter.fromFid(FidUtils.fidFromSpectrum(newData)));
		s.setTag(null);
		s.update(true, true);
	}

	/**
	 * Magnitude of the smoothed real and imaginary parts.
	 * 
	 * @param x
	 * @return
	 */
	public static double[] computeMagnitude(double[] x) {
		Preconditions.checkNotNull(x);
		double[] mag = new double[x.length];
		ComplexValue[] fid = FidUtils.toFid(x, true);

		double[] ims = new double[x.length];

		for (int i = 0; i < fid.length; i++) {
			ims[i] = fid[i].getImaginary();
		}

		double[] smoothedReal = Filter.smooth(x, 3, 1, 1);
		double[] smoothedImaginary = Filter.smooth(ims, 3, 1, 1);
		for (int i = 0; i < smoothedReal.length; i++) {
			mag[i] = Math.sqrt(smoothedImaginary[i] * smoothedImaginary[i] + smoothedReal[i] * smoothedReal[i]);
		}

		return mag;
	}

	/**
	 * Squared magnitudes, divided by the input length.
	 *
	 * @param in
	 * @return
	 */
	public static double[] squaredNormalized(double[] in) {
		Preconditions.checkNotNull(in);
		double[] out = new double[in.length];
		ComplexValue[] fid = FidUtils.toFid(in, true);
		for (int i = 0; i < out.length; i++) {
			// Example: length 4 and a magnitude of 2 give 4 / 4 = 1.
			out[i] = Math.pow(fid[i].getMagnitude(), 2);
		}
		VectorMath.scaleInPlace(out, 1d / in.length);
		return out;
	}

	public static Spectrum copyWithData(final Spectrum source) {
		Spectrum copy = new Spectrum(source);
		double[] magnitude = computeMagnitude(source.getData());
		// Only the copy is passed to applyData.
		applyData(copy, magnitude);
		return copy;
	}

}
