package bratenia.ccma.batchwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.batchwizard.BatchProcessSettings.LineBroadeningSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.PhSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.ProcessingStep;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.processing.baseline.BaselineSettings;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.ph.baseline.auto.correction.BaselineType;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.range.Range;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The batch process steps applied in order to two spectra (the save after them is behind the licence check). */
class BatchProcessorTest
{
	@BeforeAll
	static void startFx()
	{
		try
			{
				Platform.startup(() -> { });
			}
		catch (IllegalStateException alreadyStarted)
			{
				// toolkit already running
			}
	}

	private static Spectrum spectrum(double hz)
	{
		int n = 1024;
		ComplexValue[] fid = new ComplexValue[n];
		for (int i = 0; i < n; i++)
			{
				double t = i / 6000.0;
				double decay = Math.exp(-t * 5);
				fid[i] = new ComplexValue(decay * Math.cos(2 * Math.PI * hz * t), decay * Math.sin(2 * Math.PI * hz * t));
			}
		return new Spectrum(new SpectrumHeader(600.0, 6000.0, n / 6000.0, n, 4.7, 0.0), fid);
	}

	private static final double[] LINES = {0.0, 1.3, 3.03, 7.3};

	/** Lines of 1 Hz at LINES (ppm), each with a shoulder of the given height 2 Hz off, on a baseline, with noise. */
	private static Spectrum spectrum(double shoulder, DoubleUnaryOperator baseline)
	{
		int n = 32768;
		ComplexValue[] zeros = new ComplexValue[n];
		Arrays.fill(zeros, ComplexValue.ZERO);
		Spectrum empty = new Spectrum(new SpectrumHeader(600.0, 7200.0, n / 7200.0, n, 4.7, 0.0), zeros);
		double w = 0.5 / empty.hzPerPoint();
		Random noise = new Random(1);
		double[] data = new double[n];
		for (int i = 0; i < n; i++)
			{
				for (double ppm : LINES)
					{
						double d = i - empty.toPoints(ppm);
						data[i] += w * w / (d * d + w * w) + shoulder * w * w / ((d + 4 * w) * (d + 4 * w) + w * w);
					}
				data[i] += baseline.applyAsDouble(2.0 * i / n - 1) + 1e-4 * noise.nextGaussian();
			}
		return new Spectrum(empty.getHeader(), FidUtils.fidFromSpectrum(data));
	}

	@Test
	void baselineComesBackFlat()
	{
		BatchProcessSettings settings = new BatchProcessSettings();
		settings.setProcessingSteps(List.of(ProcessingStep.AUTO_BASELINE));
		settings.setAutoBaseline(new BaselineSettings(BaselineType.CMX_SPLINE, Map.of("windows", 16)));
		Spectrum s = spectrum(0, u -> 0.05 * (1 + 0.8 * u - 1.2 * u * u));
		BatchProcessor.process(s, settings, "sample.cnx");
		double[] saved = FidUtils.phaseCorrect(s.getFid());
		double[] clean = spectrum(0, u -> 0).getData();
		for (int i = 0; i < saved.length; i++)
			{
				assertEquals(clean[i], saved[i], 0.001);
			}
	}

	@Test
	void shimCorrectionGivesTargetLorentzians()
	{
		BatchProcessSettings settings = new BatchProcessSettings();
		settings.setProcessingSteps(List.of(ProcessingStep.AUTO_SHIM_CORRECTION));
		settings.setShimLinewidth(2.0);
		Spectrum s = spectrum(0.35, u -> 0);
		BatchProcessor.process(s, settings, "sample.cnx");
		Spectrum saved = new Spectrum(s.getHeader(), s.getFid());
		for (double ppm : new double[] {0.0, 3.03})
			{
				double[] peak = PeakAnalysis.findPeaksInRange(saved, new Range(ppm - 0.05, ppm + 0.05), 1, 0, true, true).get(0);
				assertEquals(2.0, 2 * peak[2] * s.hzPerPoint(), 0.05);
				int c = (int) Math.round(peak[1]), off = (int) Math.round(2.0 / s.hzPerPoint());
				assertEquals(0.2, saved.getData()[c - off] / saved.getData()[c], 0.02);
				assertEquals(0.2, saved.getData()[c + off] / saved.getData()[c], 0.02);
			}
	}

	@Test
	void stepsAppliedToEachSpectrum()
	{
		assertFalse(Activation.getInstance().isLicensed());
		BatchProcessSettings settings = new BatchProcessSettings();
		settings.setProcessingSteps(List.of(ProcessingStep.CHANGE_PH, ProcessingStep.LINE_BROADENING, ProcessingStep.REGION_DELETION));
		settings.setPh(new PhSettings(false, 6.5, null, false, null, null));
		settings.setLineBroadening(new LineBroadeningSettings(true, 2.0, 1.2));
		settings.setRegionDeletion(new Range(4.6, 4.8));

		for (Spectrum s : new Spectrum[] {spectrum(300), spectrum(-900)})
			{
				double lastBefore = s.getFid()[1000].getMagnitude();
				BatchProcessor.process(s, settings, "sample.cnx");
				assertEquals(6.5, s.getPh().getValue());
				assertTrue(s.getFid()[1000].getMagnitude() < lastBefore);
				int water = (int) Math.round(s.convert(RangeUnit.PPM, RangeUnit.PTS, 4.7));
				assertEquals(0.0, s.getData()[water]);
				assertEquals(1, s.getActions().size());
			}
	}
}
