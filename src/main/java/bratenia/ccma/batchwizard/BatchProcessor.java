package bratenia.ccma.batchwizard;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.app.ProcessingEffect;
import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.autophase.Autophaser;
import bratenia.ccma.batchwizard.BatchProcessSettings.CsiSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.PhSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.ProcessingStep;
import bratenia.ccma.core.csi.PhEntry;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.core.model.spectrum.action.RegionDeletion;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.PeakMath;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.ccma.profiler.core.tasks.edit.ProposePhTask;
import bratenia.utils.logging.Log;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.SplineSmoother;
import bratenia.utils.range.Range;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.ejml.simple.SimpleMatrix;

/**
 * Applies the batch process wizard's chosen steps, in order, to a spectrum.
 */
final class BatchProcessor
{
	private BatchProcessor()
	{
	}

	/**
	 * Applies the chosen steps, in order, to one spectrum.
	 *
	 * @param profile the sample's main profile, from which the automatic pH is determined
	 * @param fileName the spectrum's file name, by which a pH file names its pH
	 * @return false if a step could not be applied (too small to phase, no pH indicator profiled): the file is then
	 *         not processed
	 */
	static boolean process(Spectrum spectrum, MetaProfile profile, BatchProcessSettings settings, String fileName)
	{
		// Steps run in the settings' order, each on the result of those before it; reversing the
		// spectrum before or after a region deletion gives different data.
		for (ProcessingStep step : settings.getProcessingSteps())
			{
				switch (step)
					{
						case CLEAR:
							clear(spectrum, settings.getClearEffect());
							break;
						case CHANGE_CSI:
							calibrate(spectrum, settings.getCsi());
							break;
						case CHANGE_PH:
							if (!setPh(spectrum, profile, settings.getPh(), fileName))
								{
									// Steps already applied stay in the spectrum.
									return false;
								}
							break;
						case LINE_BROADENING:
							// the target mode broadens from the spectrum's measured line width up to the target
							double broadening = settings.isConstantLinewidth() ? settings.getLineBroadeningConstant()
								: settings.getMaxCsiLinewidth() - spectrum.getReference().getValue() / spectrum.getFrequency();
							FidUtils.applyApodization(spectrum.getFid(), spectrum.getSweepWidth(), Math.max(0, broadening));
							spectrum.update(false, true);
							break;
						case AUTO_PHASING:
							Phase phase = Autophaser.autophase(spectrum, false, settings.getZeroOrderPhasing());
							if (phase == null)
								{
									Log.warn(fileName + " is too small to auto-phase; it is not processed");
									return false;
								}
							phase(spectrum, phase);
							break;
						case REGION_DELETION:
							deleteRegions(spectrum, settings.getRegionDeletion());
							break;
						case REVERSE_SPECTRUM:
							double[] data = spectrum.getData();
							// Swaps the two ends inward; with an odd length the middle point stays
							// in place.
							for (int i = 0, j = data.length - 1; i < j; i++, j--)
								{
									double swap = data[i];
									data[i] = data[j];
									data[j] = swap;
								}
							spectrum.update(true, false);
							break;
						case AUTO_BASELINE:
							correctBaseline(spectrum, settings.getAutoBaseline().getWindows());
							break;
						case AUTO_SHIM_CORRECTION:
							correctShim(spectrum, settings.getShimLinewidth());
							break;
						default:
							Log.warn("Batch step " + step + " is not available here; " + fileName + " is processed without it");
					}
			}
		return true;
	}

	/** Removes the given effect (all for null): the data is made again from the FID and the other actions re-applied. */
	private static void clear(Spectrum spectrum, ProcessingEffect effect)
	{
		List<Action> actions = spectrum.getActions();
		// && binds tighter than ||, so null removes every action, REGION_DELETION removes only
		// RegionDeletion actions, and any other effect removes none.
		actions.removeIf(a -> effect == null || effect == ProcessingEffect.REGION_DELETION && a instanceof RegionDeletion);
		// The data is rebuilt from the FID before the remaining actions run again in list order;
		// the other way round, the rebuild would overwrite them.
		spectrum.update(false, true);
		actions.forEach(a -> a.apply(spectrum));
	}

	/**
	 * Subtracts a smoothing spline with the given number of breakpoint windows through the baseline points: first all
	 * points outside the preferences' baseline ignore ranges, then, pass by pass, those no more than three noise
	 * deviations above the last spline (the signal lies above it).
	 */
	private static void correctBaseline(Spectrum spectrum, int windows)
	{
		double[] data = spectrum.getData();
		int n = data.length;
		// Breakpoints every n / windows points: 1000 points and 10 windows put one every 100
		// points. Cutting to the first n rows leaves one row per data point.
		SimpleMatrix basis = SplineSmoother.buildBasisMatrix(n + 1, 3, n / (double) windows).extractMatrix(0, n, 0, SimpleMatrix.END);
		SimpleMatrix penalty = SplineSmoother.differenceMatrix(basis.getNumCols());
		boolean[] ignored = new boolean[n];
		// Indices are clamped to 0..n-1, so a range reaching past either end marks only the edge
		// point.
		PeakAnalysis.rangeIntervalsFor(Config.getString("processor.baseline.ignore.range"), spectrum).forEach(r -> r.forEach(i -> ignored[Math.max(0, Math.min(n - 1, i))] = true));
		double limit = 3 * PeakAnalysis.estimateNoise(spectrum);
		double[] corrected = new double[n];
		// Always exactly ten passes; there is no convergence test.
		for (int pass = 0; pass < 10; pass++)
			{
				SimpleMatrix points = basis.copy();
				SimpleMatrix values = new SimpleMatrix(n, 1);
				for (int i = 0; i < n; i++)
					{
						// A zeroed row drops that point from the fit. Pass 0 drops only ignored
						// points; later passes also drop points more than the limit above the
						// previous spline.
						if (ignored[i] || pass > 0 && corrected[i] > limit)
							{
								points.setRow(i, 0, new double[points.getNumCols()]);
							}
						else
							{
								values.set(i, data[i]);
							}
					}
				// Penalised least squares (PᵀP + DᵀD)c = Pᵀy. The spline is evaluated on the full
				// basis, so dropped points get baseline values too.
				SimpleMatrix spline = basis.mult(points.transpose().mult(points).plus(penalty.transpose().mult(penalty)).solve(points.transpose().mult(values)));
				for (int i = 0; i < n; i++)
					{
						corrected[i] = data[i] - spline.get(i);
					}
			}
		spectrum.setData(corrected);
		spectrum.update(true, false);
	}

	/**
	 * Reference deconvolution on the shape indicator's peak: the FID is multiplied by the ratio of the FID of a
	 * Lorentzian of the given width (Hz; the peak's own for null) to the FID of the peak, cut out where it holds the
	 * preferences' share of its area, so the peak becomes that Lorentzian and every line gets the same correction.
	 */
	private static void correctShim(Spectrum spectrum, Double width)
	{
		double ppm = spectrum.shift() / spectrum.getFrequency();
		// Looks for one peak within 0.1 ppm either side of the shape indicator's shift. Each found
		// peak is read as index 1 for the centre and index 2 for the half width.
		List<double[]> peaks = PeakAnalysis.findPeaksInRange(spectrum, new Range(ppm - 0.1, ppm + 0.1), 1, 0.0, false, true);
		if (peaks.isEmpty())
			{
				Log.warn("No shape indicator peak near " + ppm + " ppm; the shim correction is left out");
				return;
			}
		double center = peaks.get(0)[1], halfWidth = peaks.get(0)[2];
		// The given width is a full width in Hz: 1 Hz at 0.25 Hz per point gives a half width of 2
		// points.
		double targetHalfWidth = width == null ? halfWidth : width / 2 / spectrum.hzPerPoint();
		Range cut = PeakMath.peakRange(center, halfWidth, Config.getDouble("profiler.sc.ratio"));
		double[] data = spectrum.getData();
		double[] peak = new double[data.length];
		double[] target = new double[data.length];
		for (int i = 0; i < data.length; i++)
			{
				peak[i] = cut.contains(i) ? data[i] : 0;
				target[i] = PeakMath.peakValue(i, 1, center, targetHalfWidth);
			}
		ComplexValue[] fid = FidUtils.fidFromSpectrum(data);
		ComplexValue[] measured = FidUtils.fidFromSpectrum(peak);
		ComplexValue[] ideal = FidUtils.fidFromSpectrum(target);
		// This scale leaves the FID's first point unchanged, since the first point is multiplied
		// by ideal[0]·scale / measured[0] = 1.
		ComplexValue scale = measured[0].divide(ideal[0]);
		for (int i = 0; i < fid.length / 2; i++)
			{
				fid[i] = fid[i].multiply(ideal[i]).multiply(scale).divide(measured[i]);
			}
		spectrum.setFid(fid);
		spectrum.update(false, true);
	}

	/**
	 * Makes the chosen indicator, at the chosen concentration (else the one the spectrum has), the spectrum's shape
	 * indicator, and moves the indicator's peak, the highest point of the search range, to the indicator's shift.
	 */
	private static void calibrate(Spectrum spectrum, CsiSettings csi)
	{
		spectrum.setShapeIndicator(new Spectrum.ShapeIndicator(csi.mode, csi.concentration == null
			? spectrum.getShapeIndicator().getConcentration() : Classification.of(csi.concentration)));
		double target = csi.mode.evaluatePh(spectrum.getPh());
		// Auto mode searches 0.5 ppm either side of the target: a target of 7.0 searches 6.5..7.5.
		double low = csi.auto ? target - 0.5 : csi.lowLimit;
		double high = csi.auto ? target + 0.5 : csi.highLimit;
		double[] data = spectrum.getData();
		// The high ppm bound gives the start index and the low bound the end. Both are clamped to
		// the data; if from exceeds to, the peak stays at from.
		int from = (int) Math.max(0, Math.round(spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, high)));
		int to = (int) Math.min(data.length - 1, Math.round(spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, low)));
		int peak = from;
		for (int i = from; i <= to; i++)
			{
				peak = data[i] > data[peak] ? i : peak;
			}
		// The shift wraps around the ends: with 4096 points, a peak at 1000 and a target at 1003
		// give a shift of 3, and point 4095 moves to 2.
		int shift = (int) Math.round(spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, target)) - peak;
		double[] shifted = new double[data.length];
		for (int i = 0; i < data.length; i++)
			{
				shifted[Math.floorMod(i + shift, data.length)] = data[i];
			}
		spectrum.setData(shifted);
		spectrum.update(true, false);
	}

	/** @return false if the pH is to be determined automatically but the profile holds no pH indicator */
	private static boolean setPh(Spectrum spectrum, MetaProfile profile, PhSettings ph, String fileName)
	{
		// A pH file takes precedence over auto, and auto over a fixed value; with none of them
		// set, the pH is left as it was.
		if (ph.fromFile)
			{
				Map<String, PhEntry> entries = ph.getEntries();
				String base = fileName.replaceFirst("\\.[^.]*$", "");
				// The full file name is looked up first, then the name with its last extension
				// removed: "s1.jdx" tries "s1.jdx" and then "s1". A file with no entry keeps its
				// pH and is still processed.
				PhEntry entry = entries == null ? null : entries.getOrDefault(fileName, entries.get(base));
				if (entry != null)
					{
						spectrum.setPh(new PHValue(entry.getPh()));
					}
			}
		else if (ph.auto)
			{
				try
					{
						ProposePhTask.propose(spectrum, profile, new Lookup());
					}
				catch (IllegalStateException noIndicator)
					{
						Log.warn(fileName + ": " + noIndicator.getMessage() + "; it is not processed");
						return false;
					}
			}
		else if (ph.ph != null)
			{
				spectrum.setPh(new PHValue(ph.ph));
			}
		return true;
	}

	private static void phase(Spectrum spectrum, Phase phase)
	{
		int n = spectrum.size();
		double[] reals = new double[n];
		double[] imags = new double[n];
		double[] phased = new double[n];
		FidUtils.fillFromFid(spectrum.getFid(), false, reals, imags);
		FidUtils.applyPhaseCorrection(phase, reals, imags, phased);
		spectrum.setData(phased);
		spectrum.update(true, false);
	}

	/** Deletes the given ppm range, or the water ranges of the preferences for null. */
	private static void deleteRegions(Spectrum spectrum, Range ppmRange)
	{
		Collection<Range> ranges = ppmRange == null ? PeakAnalysis.parseRanges(Config.getString("processor.water.detect.range")) : List.of(ppmRange);
		for (Range ppm : ranges)
			{
				double a = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, ppm.lower());
				double b = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, ppm.upper());
				// The ppm-to-point conversion may reverse the bounds, so min and max put them in
				// order.
				RegionDeletion deletion = new RegionDeletion(new Range(Math.min(a, b), Math.max(a, b)));
				// Added to the spectrum's actions as well as applied, so a later CLEAR step
				// applies it again.
				spectrum.getActions().add(deletion);
				deletion.apply(spectrum);
			}
	}
}
