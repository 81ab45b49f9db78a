/*
 * Runs batch processing steps on synthetic spectra built from an FID or from a sum of Lorentzians.
 * BatchProcessor.process changes a Spectrum in place and is checked against a clean reference.
 * SummaryStep.run processes .cnx files written here and saves them, returning the files it could
 * not process. The files are then read back with CnxFiles to check what was kept.
 */
package bratenia.ccma.batchwizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.batchwizard.BatchProcessSettings.CsiSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.LineBroadeningSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.PhSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.ProcessingStep;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.processing.baseline.BaselineSettings;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.baseline.auto.correction.BaselineType;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.core.Lookup;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.SplineSmoother;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import javafx.application.Platform;

import org.ejml.simple.SimpleMatrix;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch process steps applied to .cnx files made here and saved, as the summary page runs them behind the
 * licence check.
 */
class BatchProcessorTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void startFx() throws Exception
	{
		// Sets a fresh home before CsiRegistry.reload, so the registry and any files the steps
		// need are read from a new temporary directory.
		System.setProperty("bratenia.home", Files.createTempDirectory("batch").toString());
		try
			{
				Platform.startup(() -> { });
			}
		catch (IllegalStateException alreadyStarted)
			{
				// toolkit already running
			}
		CsiRegistry.reload();
	}

	/** A spectrum of 5 Hz wide lines at the given ppm; 4.7 ppm at its centre. */
	private static Spectrum spectrum(int n, double... ppms)
	{
		// A complex FID of n points at 6000 points per second; t is the time of point i in
		// seconds.
		ComplexValue[] fid = new ComplexValue[n];
		for (int i = 0; i < n; i++)
			{
				double t = i / 6000.0, decay = Math.exp(-t * 5 * Math.PI), x = 0, y = 0;
				for (double ppm : ppms)
					{
						// Each line's offset in Hz is its distance from 4.7 ppm times 600. For
						// example, 0.0 ppm gives (0 - 4.7) × 600 = -2820 Hz, and 4.7 ppm gives 0
						// Hz.
						x += decay * Math.cos(2 * Math.PI * (ppm - 4.7) * 600 * t);
						y += decay * Math.sin(2 * Math.PI * (ppm - 4.7) * 600 * t);
					}
				fid[i] = new ComplexValue(x, y);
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
		// An all-zero spectrum with the target header, used only to convert ppm to points and to
		// get Hz per point.
		Spectrum empty = new Spectrum(new SpectrumHeader(600.0, 7200.0, n / 7200.0, n, 4.7, 0.0), zeros);
		// w is the half width at half height in points for a 1 Hz wide line: 0.5 Hz divided by Hz
		// per point.
		double w = 0.5 / empty.hzPerPoint();
		// A fixed seed gives the same noise on every call, so a spectrum built with a baseline and
		// one built without it differ only by that baseline.
		Random noise = new Random(1);
		double[] data = new double[n];
		for (int i = 0; i < n; i++)
			{
				for (double ppm : LINES)
					{
						double d = i - empty.toPoints(ppm);
						// Each line has height 1 at d = 0. The shoulder peaks at d = -4w, four
						// half widths away, which is 4 × 0.5 Hz = 2 Hz off and on the lower-index
						// side.
						data[i] += w * w / (d * d + w * w) + shoulder * w * w / ((d + 4 * w) * (d + 4 * w) + w * w);
					}
				// The baseline gets the point index scaled to -1 at the first point and nearly 1
				// at the last; the noise has a standard deviation of 1e-4.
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
		// The baseline 0.05·(1 + 0.8u - 1.2u²) is 0.05 at the centre, 0.03 at u = 1 and -0.01 at u
		// = -1, a curve the spline step has to remove.
		Spectrum s = spectrum(0, u -> 0.05 * (1 + 0.8 * u - 1.2 * u * u));
		BatchProcessor.process(s, null, settings, "sample.cnx");
		double[] saved = FidUtils.phaseCorrect(s.getFid());
		// Built from the same seed without a baseline, so the processed result must match it point
		// by point within 0.001.
		double[] clean = spectrum(0, u -> 0).getData();
		for (int i = 0; i < saved.length; i++)
			{
				assertEquals(clean[i], saved[i], 0.001);
			}
	}

	/** The baseline spline's basis functions sum to one at every point, the last one included. */
	@Test
	void splineBasisCoversTheLastPoint()
	{
		SimpleMatrix basis = SplineSmoother.buildBasisMatrix(40, 3, 5);
		for (int row = 0; row < 40; row++)
			{
				// Each row is one point, and the basis values in a row must add up to 1 within
				// 1e-9; row 39 is the last point.
				assertEquals(1, basis.extractVector(true, row).elementSum(), 1e-9, "row " + row);
			}
	}

	@Test
	void shimCorrectionGivesTargetLorentzians()
	{
		BatchProcessSettings settings = new BatchProcessSettings();
		settings.setProcessingSteps(List.of(ProcessingStep.AUTO_SHIM_CORRECTION));
		settings.setShimLinewidth(2.0);
		Spectrum s = spectrum(0.35, u -> 0);
		BatchProcessor.process(s, null, settings, "sample.cnx");
		// Rebuilds a spectrum from the processed header and FID, so the peaks are measured on the
		// data the step left.
		Spectrum saved = new Spectrum(s.getHeader(), s.getFid());
		for (double ppm : new double[] {0.0, 3.03})
			{
				double[] peak = PeakAnalysis.findPeaksInRange(saved, new Range(ppm - 0.05, ppm + 0.05), 1, 0, true, true).get(0);
				// peak[2] is taken as the half width in points, so twice it times Hz per point is
				// the full width in Hz, which must be 2 Hz.
				assertEquals(2.0, 2 * peak[2] * s.hzPerPoint(), 0.05);
				int c = (int) Math.round(peak[1]), off = (int) Math.round(2.0 / s.hzPerPoint());
				// A Lorentzian of full width 2 Hz (half width 1 Hz), measured 2 Hz from its
				// centre, is 1 / (1 + (2/1)²) = 0.2 of the peak height. Equal ratios on both sides
				// show that the shoulder 2 Hz off was removed.
				assertEquals(0.2, saved.getData()[c - off] / saved.getData()[c], 0.02);
				assertEquals(0.2, saved.getData()[c + off] / saved.getData()[c], 0.02);
			}
	}

	private Path cnx(String name, Spectrum spectrum, MetaProfile profile)
	{
		Path path = dir.resolve(name);
		// Writes the sample at once and fails the test if CnxFiles.write reports a failure.
		assertTrue(CnxFiles.write(path, new SampleFile(new SampleInfo(path.toFile()), spectrum, profile)));
		return path;
	}

	@Test
	void stepsAreKeptInTheSavedFile()
	{
		// The steps must run and be saved without a licence.
		assertFalse(Activation.getInstance().isLicensed());
		// the profile, made at pH 7, places formate where it is at pH 3.5
		ClusterKey formate = CompoundRegistry.getInstance().getClusterKey("Formate");
		AlignmentSettings formateSettings = new Lookup().getSettings(formate);
		MetaProfile profile = new MetaProfile();
		profile.setState(formate, Classification.of(1.0));
		// The shift stored is the formate offset at pH 3.5 minus its offset at pH 7, so the
		// profile shows formate where it sits at pH 3.5. The pH step is expected to read 3.5 from
		// it.
		profile.setShift(new AlignmentSpec(formate, 0), ChemicalShift.create(formateSettings.phOffset(3.5) - formateSettings.phOffset(7)));
		Spectrum original = spectrum(16384, 0.0, 4.7);
		// The reference's value divided by the frequency is about 5 here, matching the 5 Hz lines;
		// after broadening, it must be about 8, the last value given to LineBroadeningSettings.
		assertEquals(5.0, original.getReference().getValue() / original.getFrequency(), 0.2);
		Path file = cnx("a.cnx", original, profile);

		BatchProcessSettings settings = new BatchProcessSettings();
		settings.setCnxFiles(Set.of(file));
		settings.setProcessingSteps(List.of(ProcessingStep.CHANGE_CSI, ProcessingStep.CHANGE_PH, ProcessingStep.LINE_BROADENING,
			ProcessingStep.REGION_DELETION));
		settings.setCsi(new CsiSettings(CsiRegistry.TSP, 2.0, true, null, null, null, false));
		settings.setPh(new PhSettings(true, null, null, false, null, null));
		settings.setLineBroadening(new LineBroadeningSettings(false, 0.5, 8.0));
		settings.setRegionDeletion(new Range(4.6, 4.8));
		// An empty list means no file failed; every chosen file was processed and saved.
		assertEquals(List.of(), SummaryStep.run(settings));

		Spectrum s = CnxFiles.read(file).spectrumData();
		assertEquals(CsiRegistry.TSP, s.getShapeIndicator().getCompound());
		assertEquals(2.0, s.getShapeIndicator().getConcentration().getValue());
		assertEquals(3.5, s.getPh().getValue(), 0.01);
		assertEquals(8.0, s.getReference().getValue() / s.getFrequency(), 0.3);
		// The point at 4.7 ppm lies inside the deleted region 4.6–4.8 and must be exactly zero.
		assertEquals(0.0, s.getData()[(int) Math.round(s.convert(RangeUnit.PPM, RangeUnit.PTS, 4.7))]);
		assertEquals(1, s.getActions().size());
	}

	@Test
	void fileTooSmallToPhaseIsNotProcessed() throws Exception
	{
		// 512 points is too small for phasing, so run must return this file and leave its bytes as
		// written.
		Path file = cnx("small.cnx", spectrum(512, 0.0), new MetaProfile());
		byte[] before = Files.readAllBytes(file);
		BatchProcessSettings settings = new BatchProcessSettings();
		settings.setCnxFiles(Set.of(file));
		settings.setProcessingSteps(List.of(ProcessingStep.AUTO_PHASING));
		settings.setZeroOrderPhasing(true);
		assertEquals(List.of(file), SummaryStep.run(settings));
		assertArrayEquals(before, Files.readAllBytes(file));
	}
}
