package bratenia.ccma.batch.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.batch.BatchRunner;
import bratenia.ccma.batch.BatchRunner.BatchMode;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.core.ui.dialog.progress.Session;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.checks.Checks;
import bratenia.utils.range.Range;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Profiler's batch jobs (B1-B14) run by {@link BatchRunner} over .cnx files made in the test, behind the
 * licence check: each test fills the configuration its wizard would and runs the batch itself.
 */
class BatchRunnerTest
{
	private static final ClusterKey FORMATE = key("Formate"), ALANINE = key("L-Alanine");
	private static final AlignmentSpec FORMATE_0 = new AlignmentSpec(FORMATE, 0);
	private static BatchContext host;

	@TempDir
	Path dir;

	@BeforeAll
	static void open(@TempDir Path home)
	{
		System.setProperty("bratenia.home", home.toString());
		FxWindows.start();
		Checks.run(() -> host = new BatchContext());
	}

	@AfterAll
	static void close()
	{
		Checks.run(host::dispose);
	}

	private static ClusterKey key(String name)
	{
		return CompoundRegistry.getInstance().getClusterKey(name);
	}

	/** A profile of formate (1 mM, shifted by the given ppm) and alanine (2 mM). */
	private static MetaProfile truth(double formateShift)
	{
		MetaProfile profile = new MetaProfile();
		profile.setState(FORMATE, Classification.of(1.0));
		profile.setShift(FORMATE_0, ChemicalShift.create(formateShift));
		profile.setState(ALANINE, Classification.of(2.0));
		return profile;
	}

	/**
	 * Writes a .cnx file of the truth's compounds rendered at the pH, with a Lorentzian of the given height at 9.5 ppm
	 * (an ERETIC peak) and the given main profile.
	 */
	private Path cnx(String name, MetaProfile truth, MetaProfile saved, double ph, double ereticHeight)
	{
		Spectrum s = new Spectrum(new SpectrumHeader(600, 7200, 2.27, 16384, 4.7, 0), FidUtils.fidFromSpectrum(new double[16384]));
		s.setPh(new PHValue(ph));
		double[] data = new double[16384];
		for (ClusterKey key : truth.activeKeys())
		{
			AlignmentSettings settings = CompoundRegistry.getInstance().load(key);
			settings.apply(s);
			settings.apply(truth);
			double[] line = ProfileHelpers.render(settings, s, -1, truth.getState(key).getValue());
			for (int i = 0; i < data.length; i++)
				data[i] += line[i];
		}
		double at = s.toPoints(9.5), w = 1.0 / s.getPointSpacing();
		for (int i = 0; i < data.length; i++)
			data[i] += ereticHeight * w * w / 4 / ((i - at) * (i - at) + w * w / 4);
		s.setData(data);
		s.update(true, false);
		Path file = dir.resolve(name);
		assertTrue(CnxFiles.write(file, new SampleFile(new SampleInfo(file.toFile()), s, saved)));
		return file;
	}

	private Path cnx(String name, MetaProfile truth)
	{
		return cnx(name, truth, truth, 7.0, 0);
	}

	private BatchEditConfig config(Operation operation, Set<ClusterKey> compounds, Path... files)
	{
		BatchEditConfig config = new BatchEditConfig();
		config.setOperation(operation);
		config.setCompounds(compounds);
		config.setCnxFiles(Set.of(files));
		config.setTargetFile(dir.resolve("report.csv"));
		return config;
	}

	/** Runs the batch behind the licence check and dismisses its summary; returns the summary's text. */
	private static String run(BatchMode mode, BatchEditConfig config) throws Exception
	{
		BatchRunner runner = new BatchRunner(host, mode);
		Method execute = BatchRunner.class.getDeclaredMethod("executeBatch", BatchEditConfig.class, Session.class);
		execute.setAccessible(true);
		Exception[] error = new Exception[1];
		List<Window> before = shown();
		Thread thread = new Thread(() ->
		{
			try
			{
				execute.invoke(runner, config, Session.NONE);
			}
			catch (Exception e)
			{
				error[0] = e;
			}
		});
		thread.start();
		String text = dismiss(before);
		thread.join();
		if (error[0] != null)
			throw error[0];
		return text;
	}

	private static List<Window> shown()
	{
		List<Window> shown = new ArrayList<>();
		Checks.run(() -> shown.addAll(Window.getWindows()));
		return shown;
	}

	/** Waits for a message dialog not among the windows shown before and closes it; returns its text. */
	private static String dismiss(List<Window> before) throws InterruptedException
	{
		Stage dialog = FxWindows.await(stage -> stage.getScene().getRoot() instanceof DialogPane && !before.contains(stage));
		assertNotNull(dialog, "no dialog shown");
		String text = ((DialogPane) dialog.getScene().getRoot()).getContentText();
		FxWindows.press(dialog, null);
		return text;
	}

	private static MetaProfile main(Path file)
	{
		return CnxFiles.read(file).profile();
	}

	/** Opens the file in the Profiler and selects the cluster, as the wizards of the reference cluster jobs need. */
	private static void select(Path file, AlignmentSpec cluster)
	{
		SampleFile sample = CnxFiles.read(file);
		Checks.run(() ->
		{
			host.getMetadata().setContent(sample.info(), sample.spectrumData(), sample.profiles(), file);
			host.getMetadata().setSelectedClusterSpecs(List.of(cluster));
		});
	}

	@Test
	void editStarsTheChosenCompoundsAndCountsAnUnreadableFileAsFailed() throws Exception
	{
		Path good = cnx("a.cnx", truth(0)), bad = dir.resolve("b.cnx");
		Files.writeString(bad, "not a cnx file");
		String summary = run(BatchMode.EDIT, config(Operation.STAR, Set.of(ALANINE), good, bad));
		assertTrue(main(good).getAnnotations(ALANINE).isStarred());
		assertTrue(!main(good).getAnnotations(FORMATE).isStarred());
		assertTrue(summary.contains("b.cnx"), summary);
	}

	@Test
	void lockUnlockLocksTheConcentrationsOfTheChosenCompounds() throws Exception
	{
		Path file = cnx("a.cnx", truth(0));
		run(BatchMode.LOCK_CONC_SELECTED_COMPOUNDS, config(Operation.LOCK_CONC_SELECTED_COMPOUNDS, Set.of(ALANINE), file));
		assertTrue(main(file).getAnnotations(ALANINE).isLocked());
		assertTrue(!main(file).getAnnotations(FORMATE).isLocked());
	}

	@Test
	void clearTransformsZeroesTheShiftsOfTheChosenCompounds() throws Exception
	{
		Path file = cnx("a.cnx", truth(0.01));
		run(BatchMode.CLEAR_TRANSFORMS_SELECTED_COMPOUNDS,
			config(Operation.CLEAR_TRANSFORMS_SELECTED_COMPOUNDS, Set.of(FORMATE), file));
		assertEquals(0.0, main(file).getShift(FORMATE_0).getValue());
	}

	@Test
	void profileImportPutsTheSourceCompoundsIntoTheFiles() throws Exception
	{
		Path file = cnx("a.cnx", truth(0));
		MetaProfile source = new MetaProfile();
		source.setState(key("L-Lactate"), Classification.of(3.0, false, true));
		BatchEditConfig config = config(Operation.IMPORT_PROFILE, Set.of(), file);
		config.setProfiles(new ArrayList<>(List.of(source)));
		run(BatchMode.PROFILE_IMPORT, config);
		assertEquals(Classification.of(3.0), main(file).getState(key("L-Lactate")));
		assertEquals(2.0, main(file).getState(ALANINE).getValue());
	}

	@Test
	void spectralAlignmentMovesTheReferenceClusterToTheTarget() throws Exception
	{
		Path file = cnx("a.cnx", truth(0.005));
		select(file, FORMATE_0);
		BatchEditConfig config = config(Operation.ALIGN_SPECTRA, Set.of(), file);
		config.setTargetPpm(8.467);
		run(BatchMode.SPECTRAL_ALIGNMENT, config);
		assertEquals(0.02, main(file).getShift(FORMATE_0).getValue(), 1e-9);
		assertEquals(0.015, main(file).getShift(new AlignmentSpec(ALANINE, 0)).getValue(), 1e-9);
		assertEquals(0.015 * 600, CnxFiles.read(file).spectrumData().csi().offset(), 1e-6);
	}

	@Test
	void linearFitGivesTheConcentrationsBack() throws Exception
	{
		MetaProfile saved = truth(0);
		saved.setState(FORMATE, Classification.of(0.2));
		saved.setState(ALANINE, Classification.of(0.2));
		Path file = cnx("a.cnx", truth(0), saved, 7.0, 0);
		run(BatchMode.CONCENTRATION_FIT, config(Operation.LINEAR_FIT, Set.of(FORMATE, ALANINE), file));
		assertEquals(1.0, main(file).getState(FORMATE).getValue(), 0.02);
		assertEquals(2.0, main(file).getState(ALANINE).getValue(), 0.04);
	}

	@Test
	void legacyAutofitFindsShiftAndConcentration() throws Exception
	{
		MetaProfile saved = truth(0);
		saved.setState(FORMATE, Classification.of(0.3));
		Path file = cnx("a.cnx", truth(0.01), saved, 7.0, 0);
		run(BatchMode.LEGACY_AUTOFIT, config(Operation.LEGACYAUTO_FIT, Set.of(FORMATE), file));
		assertEquals(0.01, main(file).getShift(FORMATE_0).getValue(), 0.0015);
		assertEquals(1.0, main(file).getState(FORMATE).getValue(), 0.1);
	}

	@Test
	void snappingFindsTheShift() throws Exception
	{
		Path file = cnx("a.cnx", truth(0.01), truth(0), 7.0, 0);
		run(BatchMode.COMPOUND_SNAPPING, config(Operation.SNAP_COMPOUNDS, Set.of(FORMATE), file));
		assertEquals(0.01, main(file).getShift(FORMATE_0).getValue(), 0.0015);
	}

	@Test
	void automaticPhFindsThePhAndKeepsThePositions() throws Exception
	{
		AlignmentSettings formate = CompoundRegistry.getInstance().load(FORMATE);
		Path file = cnx("a.cnx", truth(formate.phOffset(3.5) - formate.phOffset(7)));
		run(BatchMode.AUTO_PH, config(Operation.AUTOMATIC_PH, Set.of(FORMATE), file));
		SampleFile read = CnxFiles.read(file);
		assertEquals(3.5, read.spectrumData().getPh().getValue(), 0.011);
		assertEquals(0.0, read.profile().getShift(FORMATE_0).getValue(), 0.001);
	}

	@Test
	void csiLinewidthIsFittedOnTheReferenceCluster() throws Exception
	{
		Path file = cnx("a.cnx", truth(0));
		select(file, FORMATE_0);
		run(BatchMode.CSI_FROM_CLUSTER_FIT, config(Operation.CSILW_FROM_CLUSTER, Set.of(), file));
		Spectrum spectrum = CnxFiles.read(file).spectrumData();
		assertTrue(spectrum.csi().automatic());
		// formate's line width (1 Hz), in points as the fit of its peaks gives it
		assertEquals(1.0 / spectrum.getPointSpacing(), spectrum.csi().value(), 0.05);
	}

	@Test
	void ereticReportsTheCorrectionFactor() throws Exception
	{
		Path file = cnx("a.cnx", truth(0), truth(0), 7.0, 1.0);
		select(file, FORMATE_0);
		BatchEditConfig config = config(Operation.ERETIC_CORRECTION_FACTOR, Set.of(), file);
		config.getSettingsSystem().setIncludedRegions(new Range[] {new Range(9.4, 9.6)});
		config.getSettingsSystem().setOverfittingPenalty(2.0);
		run(BatchMode.ERETIC_CORRECTION_FACTOR, config);
		String row = Files.readAllLines(dir.resolve("report.csv")).stream().filter(l -> l.contains("a.cnx")).findFirst().orElseThrow();
		// ERETIC peak as tall and wide as formate's at 1 mM, its area taken as pi/2 height half-width: 2 x 2 mM / 1 mM
		assertEquals(4.0, Double.parseDouble(row.substring(row.lastIndexOf(',') + 1).replace("\"", "")), 0.2, row);
	}

	@Test
	void updateToANewLibraryKeepsThePositions() throws Exception
	{
		Path file = cnx("a.cnx", truth(0.01)), out = Files.createDirectories(dir.resolve("out"));
		String xml = new String(BatchRunnerTest.class.getResourceAsStream("/library/formate.xml").readAllBytes());
		Path from = Files.createDirectories(dir.resolve("old")), to = Files.createDirectories(dir.resolve("new"));
		Files.writeString(from.resolve("index.txt"), "formate.xml\n");
		Files.writeString(to.resolve("index.txt"), "formate.xml\n");
		Files.writeString(from.resolve("formate.xml"), xml);
		Files.writeString(to.resolve("formate.xml"), xml.replace("8.447", "8.452").replace("1704067200000", "1704067300000"));
		BatchEditConfig config = config(Operation.UPDATE_CNX_TO_NEWLIB, Set.of(), file);
		config.setSourceCmpPack(from);
		config.setTargetCmpPack(to);
		config.setTargetFile(out);
		run(BatchMode.UPDATE_PROFILE_NEWLIB, config);
		MetaProfile updated = main(out.resolve("a.cnx"));
		ClusterKey newKey = updated.activeKeys().first();
		assertEquals(1704067300000L, newKey.getLastSaveDateMs());
		assertEquals(0.005, updated.getShift(new AlignmentSpec(newKey, 0)).getValue(), 1e-9);
	}

	@Test
	void chemicalShiftStatisticsReportTheMeanPosition() throws Exception
	{
		Path a = cnx("a.cnx", truth(0.01)), b = cnx("b.cnx", truth(0.03));
		BatchEditConfig config = config(Operation.CHEM_SHIFT_EXTRACTION, Set.of(), a, b);
		config.setScope(BatchEditConfig.ProfileScope.MAIN);
		run(BatchMode.CHEM_SHIFT_STATS, config);
		String report = Files.readString(dir.resolve("report.csv"));
		assertTrue(report.contains("Formate") && report.contains("8.467"), report);
	}

	@Test
	void completeAutofitWritesTheBestProfiles() throws Exception
	{
		MetaProfile saved = truth(0);
		saved.setState(FORMATE, Classification.of(0.3));
		Path file = cnx("a.cnx", truth(0.01), saved, 7.0, 0);
		BatchEditConfig config = config(Operation.AUTO_FIT, Set.of(FORMATE), file);
		config.getSettingsSpectrum().setFitAttempts(2);
		config.getSettingsSpectrum().setSnappingLoops(1);
		run(BatchMode.AUTOFIT, config);
		MetaProfile best = main(dir.resolve("a_autofit.cnx"));
		assertEquals(0.01, best.getShift(FORMATE_0).getValue(), 0.0015);
		assertEquals(1.0, best.getState(FORMATE).getValue(), 0.1);
		assertTrue(Files.readString(dir.resolve("report.csv")).contains("** best"));
	}

	@Test
	void batchActionsAreRefusedWithoutALicence() throws Exception
	{
		List<Window> before = shown();
		Thread thread = new Thread(new BatchRunner(host, BatchMode.EDIT));
		thread.start();
		assertTrue(dismiss(before).contains("licen"));
		thread.join();
	}
}
