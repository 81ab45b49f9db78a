package bratenia.ccma.batch.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.batch.BatchRunner;
import bratenia.ccma.batch.BatchRunner.BatchMode;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.core.analysis.ProfileImporter;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.common.ui.form.FileChooserField;
import bratenia.ccma.core.ui.dialog.progress.Session;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.dialogs.wizard.AutoPhWizard;
import bratenia.ccma.profiler.dialogs.wizard.AutofitWizard;
import bratenia.ccma.profiler.dialogs.wizard.ChemShiftWizard;
import bratenia.ccma.profiler.dialogs.wizard.ClearTransformsWizard;
import bratenia.ccma.profiler.dialogs.wizard.CompoundSnapWizard;
import bratenia.ccma.profiler.dialogs.wizard.CsiLinewidthWizard;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.checks.Checks;
import bratenia.utils.range.Range;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Profiler's batch jobs (B1-B14) run by {@link BatchRunner} over .cnx files made in the test, behind the
 * licence check: each test fills the configuration its wizard would and runs the batch itself.
 */
class BatchRunnerTest
{
	private static final ClusterKey FORMATE = key("Formate"), ALANINE = key("L-Alanine");
	private static final AlignmentSpec FORMATE_0 = new AlignmentSpec(FORMATE, 0);
	/**
	 * TreeSet because the wizards take a SortedSet.
	 */
	private static final SortedSet<Integer> INDEXES = new TreeSet<>(List.of(600));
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
			// The settings are applied to both the spectrum and the truth before a line is
			// rendered.
			settings.apply(s);
			settings.apply(truth);
			// Each compound is drawn at the concentration held in the truth's state.
			double[] line = ProfileHelpers.render(settings, s, -1, truth.getState(key).getValue());
			for (int i = 0; i < data.length; i++)
				data[i] += line[i];
		}
		// at is the point for 9.5 ppm; the Lorentzian below has height ereticHeight there and half
		// width w/2 points.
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
		// pH 7, no ERETIC peak, and the truth saved as the file's profile.
		return cnx(name, truth, truth, 7.0, 0);
	}

	/**
	 * Writes a.cnx that is no .cnx file, b.cnx of the given profile (it lacks a compound of c) and c.cnx of the truth
	 * with the saved profile and an ERETIC peak.
	 */
	private Path[] files(MetaProfile lacking, MetaProfile truth, MetaProfile saved) throws Exception
	{
		// a.cnx is plain text, so every batch should report it failed; b.cnx lacks a compound that
		// c.cnx has.
		return new Path[] {Files.writeString(dir.resolve("a.cnx"), "not a cnx file"), cnx("b.cnx", lacking, lacking, 7.0, 0),
			cnx("c.cnx", truth, saved, 7.0, 1.0)};
	}

	private Path[] files(MetaProfile truth) throws Exception
	{
		return files(only(FORMATE), truth, truth);
	}

	/** @return a profile of the compound alone, at 1 mM */
	private static MetaProfile only(ClusterKey key)
	{
		MetaProfile profile = new MetaProfile();
		profile.setState(key, Classification.of(1.0));
		return profile;
	}

	/** Opens the file in the Profiler and selects the compounds, their cluster and the ppm region, as a user does. */
	private static void open(Path file, AlignmentSpec cluster, Range region, ClusterKey... compounds)
	{
		SampleFile sample = CnxFiles.read(file);
		Checks.run(() ->
		{
			host.getMetadata().setContent(sample.info(), sample.spectrumData(), sample.profiles(), file);
			host.getMetadata().setSelectedKeys(List.of(compounds));
			host.getMetadata().setSelectedClusterSpecs(cluster == null ? List.of() : List.of(cluster));
			host.getMetadata().setRange(region);
		});
	}

	/**
	 * Shows the job's wizard and goes through its pages to Finish: the files and the report file or output folder are
	 * chosen on its first page, the confirmation is ticked, the given action sets up the other pages as they show.
	 *
	 * @return the wizard's model, as the batch gets it
	 */
	private BatchEditConfig wizard(Supplier<PageHost<BatchEditConfig>> make, Path[] files, Path target, Consumer<Node> fill)
		throws Exception
	{
		List<PageHost<BatchEditConfig>> made = new ArrayList<>();
		Checks.run(() ->
		{
			made.add(make.get());
			made.get(0).getWindow().show();
		});
		PageHost<BatchEditConfig> wizard = made.get(0);
		BorderPane root = (BorderPane) wizard.getWindow().getScene().getRoot();
		Button next = (Button) root.lookup("#next"), finish = (Button) root.lookup("#finish");
		// isCancelled stays true until Finish, so this goes page by page; the bound of 10 stops a
		// wizard that never finishes.
		for (int i = 0; i < 10 && wizard.isCancelled(); i++)
		{
			Node page = ((StackPane) root.getCenter()).getChildren().get(0);
			Checks.run(() ->
			{
				if (page instanceof SetupStep)
				{
					((SetupStep) page).setFiles(files);
					TextField field = (TextField) page.lookup(".text-field");
					// The setup page may have no target field.
					if (field != null)
						field.setText(target.toString());
				}
				else if (page instanceof ConfirmStep)
					fire(page, "I understand");
				else
					fill.accept(page);
			});
			try
			{
				// Waits up to 10 s for the page to validate; on timeout the bottom label's message
				// is reported.
				WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !next.isDisabled() || !finish.isDisabled());
			}
			catch (TimeoutException e)
			{
				throw new AssertionError(page.getClass().getSimpleName() + " stays invalid: " + ((Labeled) root.getBottom()
					.lookup(".label")).getText(), e);
			}
			// Next while it is enabled, otherwise Finish.
			Checks.run(() -> (next.isDisabled() ? finish : next).fire());
		}
		assertTrue(!wizard.isCancelled(), "wizard not finished");
		return wizard.getModel();
	}

	private BatchEditConfig wizard(Supplier<PageHost<BatchEditConfig>> make, Path[] files, Consumer<Node> fill) throws Exception
	{
		return wizard(make, files, dir.resolve("report.csv"), fill);
	}

	/** Fires the radio button or check box whose text starts so. */
	private static void fire(Node page, String text)
	{
		Stream.concat(page.lookupAll(".radio-button").stream(), page.lookupAll(".check-box").stream()).map(ButtonBase.class::cast)
			.filter(b -> b.getText().startsWith(text)).findFirst().orElseThrow().fire();
	}

	/** Chooses the compound table's selection as the compounds on the compound source page. */
	private static void fromTable(Node page)
	{
		if (page instanceof CompoundSourcePage)
			fire(page, Messages.batchEditWiz3fromCompoundTableChoice$);
	}

	/** Runs the batch behind the licence check and dismisses its summary; returns the summary's text. */
	private static String run(BatchMode mode, BatchEditConfig config) throws Exception
	{
		BatchRunner runner = new BatchRunner(host, mode);
		// executeBatch is private; calling it runs the batch itself, behind the licence check.
		Method execute = BatchRunner.class.getDeclaredMethod("executeBatch", BatchEditConfig.class, Session.class);
		execute.setAccessible(true);
		Exception[] error = new Exception[1];
		// Windows open before the run, so the summary is told apart as the new dialog.
		List<Window> before = shown();
		// The batch runs on its own thread while this one waits for its summary dialog and closes
		// it, and only then joins.
		Thread thread = new Thread(() ->
		{
			try
			{
				execute.invoke(runner, config, Session.NONE);
			}
			catch (Exception e)
			{
				// Kept and rethrown after the join, so a batch failure fails the test.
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

	/** @return the summary, after checking that it names the unreadable file as failed and not the full one */
	private static String failedA(String summary)
	{
		// a.cnx is unreadable and must be named; c.cnx is complete and must not be.
		assertTrue(summary.contains("a.cnx") && !summary.contains("c.cnx"), summary);
		return summary;
	}

	@Test
	void editStarsTheChosenCompounds() throws Exception
	{
		Path[] files = files(truth(0));
		// Only alanine is selected, so formate stays unstarred in every file.
		open(files[2], null, null, ALANINE);
		BatchEditConfig config = wizard(() -> new BatchEditWizard(host, INDEXES), files, BatchRunnerTest::fromTable);
		failedA(run(BatchMode.EDIT, config));
		assertTrue(main(files[2]).getAnnotations(ALANINE).isStarred());
		assertTrue(!main(files[2]).getAnnotations(FORMATE).isStarred() && !main(files[1]).getAnnotations(FORMATE).isStarred());
	}

	@Test
	void editDeletesTheChosenProfile() throws Exception
	{
		Path[] files = files(truth(0));
		SampleFile sample = CnxFiles.read(files[2]);
		// c.cnx now holds three profiles: the truth, formate alone and alanine alone.
		assertTrue(CnxFiles.write(files[2], new SampleFile(sample.info(), sample.spectrumData(), List.of(truth(0), only(FORMATE), only(ALANINE)))));
		open(files[2], null, null, ALANINE);
		BatchEditConfig config = wizard(() -> new BatchEditWizard(host, INDEXES), files, page ->
		{
			if (page instanceof BatchEditOperationPage)
			{
				fire(page, ProfilerMessages.batchEditDeleteProfilesCheckbox$);
				TextField delete = (TextField) page.lookupAll(".text-field").stream().filter(f -> !f.isDisabled()).findFirst().orElseThrow();
				// "2" removes the second of the three, formate alone, so alanine alone becomes the
				// second one left.
				delete.setText("2");
				// The action event commits the typed text as Enter would.
				delete.fireEvent(new ActionEvent());
			}
		});
		failedA(run(BatchMode.EDIT, config));
		List<MetaProfile> profiles = CnxFiles.read(files[2]).profiles();
		assertEquals(2, profiles.size());
		assertEquals(Set.of(ALANINE), Set.copyOf(profiles.get(1).activeKeys()));
	}

	/** Goes through the batch edit wizard, choosing the operation as the action does; returns the summary page's text. */
	private String editSummary(Consumer<Node> operation) throws Exception
	{
		Path[] files = files(truth(0));
		open(files[2], null, null, ALANINE, FORMATE);
		StringBuilder summary = new StringBuilder();
		wizard(() -> new BatchEditWizard(host, INDEXES), files, page ->
		{
			if (page instanceof BatchEditOperationPage)
				operation.accept(page);
			fromTable(page);
			if (page instanceof BatchEditSummaryStep)
				page.lookupAll("Text").forEach(t -> summary.append(((Text) t).getText()));
		});
		return summary.toString();
	}

	@Test
	void editSummaryDescribesTheChosenOperation() throws Exception
	{
		// a neutral scale typed, then another operation chosen: the scale no longer holds the wizard
		String annotate = editSummary(page ->
		{
			fire(page, ProfilerMessages.batchEditWiz2scaleConcCheckbox$);
			TextField scale = (TextField) page.lookupAll(".text-field").stream().filter(f -> !f.isDisabled()).findFirst().orElseThrow();
			scale.setText("1");
			scale.fireEvent(new ActionEvent());
			fire(page, ProfilerMessages.batchEditWiz2PeakAnnotationsCheckbox$);
		});
		assertTrue(annotate.contains("annotate the peaks of 2 compounds"), annotate);
		String clear = editSummary(page -> fire(page, ProfilerMessages.batchEditWiz2clearCheckbox$));
		assertTrue(clear.contains("of 2 compounds") && !clear.contains("missing"), clear);
	}

	@Test
	void lockingTheClustersOfARegionLocksThemInEachFile() throws Exception
	{
		Path[] files = files(truth(0));
		open(files[2], null, new Range(1.4, 1.55));
		BatchEditConfig config = wizard(() -> new LockUnlockWizard(host, Operation.LOCK_REGION_CLUSTERS), files, page -> {});
		failedA(run(BatchMode.LOCK_CLUSTERS_REGION, config));
		// the methyl doublet in the region, not the quartet; also in b.cnx, after a.cnx that lacks alanine
		assertTrue(main(files[2]).getShift(new AlignmentSpec(ALANINE, 0)).isLocked());
		assertTrue(!main(files[2]).getShift(new AlignmentSpec(ALANINE, 1)).isLocked());
	}

	@Test
	void clearTransformsZeroesTheSelectedCluster() throws Exception
	{
		Path[] files = files(truth(0.01));
		open(files[2], FORMATE_0, null, FORMATE);
		BatchEditConfig config = wizard(() -> new ClearTransformsWizard(host, Operation.CLEAR_TRANSFORMS_SELECTED_CLUSTERS), files,
			page -> {});
		failedA(run(BatchMode.CLEAR_TRANSFORMS_SELECTED_CLUSTERS, config));
		// The 0.01 formate shift is reset to 0.
		assertEquals(0.0, main(files[2]).getShift(FORMATE_0).getValue());
	}

	@Test
	void profileImportPutsTheSourceCompoundsIntoTheFiles() throws Exception
	{
		Path[] files = files(truth(0));
		MetaProfile lactate = only(key("L-Lactate"));
		// The source's lactate is peak-annotated, which lets the import be shown to drop the
		// annotation.
		lactate.setAnnotations(key("L-Lactate"), lactate.getAnnotations(key("L-Lactate")).withPeakAnnotated(true));
		Path source = cnx("source.cnx", lactate);
		open(files[2], null, null);
		BatchEditConfig config = wizard(() -> new ProfileImportWizard(host), files, page ->
		{
			if (page instanceof ChooseFilesStep)
			{
				VBox fields = (VBox) ((ChooseFilesStep) page).getChildren().get(0);
				ChooseFilesStepTest.choose((FileChooserField) fields.getChildren().get(1), files);
				ChooseFilesStepTest.choose((FileChooserField) fields.getChildren().get(0), source);
			}
		});
		failedA(run(BatchMode.PROFILE_IMPORT, config));
		// b.cnx gets lactate too, not only the file opened in the Profiler.
		assertEquals(Classification.of(1.0), main(files[1]).getState(key("L-Lactate")));
		assertEquals(Classification.of(1.0), main(files[2]).getState(key("L-Lactate")));
		assertEquals(2.0, main(files[2]).getState(ALANINE).getValue());
		// the configuration removes peak annotations when importing
		assertTrue(!main(files[2]).getAnnotations(key("L-Lactate")).isPeakAnnotated());
	}

	@Test
	void profileImportKeepsWhatTheSourceDoesNotHold()
	{
		AlignmentSpec alanine0 = new AlignmentSpec(ALANINE, 0);
		MetaProfile target = truth(0);
		target.setValue(alanine0, new Profile(1.2, 1.4));
		BatchEditConfig config = new BatchEditConfig();
		Checks.run(() -> config.setWipeProfileBeforeImporting(true));
		// With wiping on and no source profile, the result equals the target.
		assertEquals(target, ProfileImporter.import_(config, target, null), "no source profile: a copy of the target");
		Checks.run(() -> config.setWipeProfileBeforeImporting(false));
		config.getProfiles().add(only(key("L-Lactate")));
		MetaProfile imported = ProfileImporter.import_(config, target, null);
		assertEquals(Classification.of(1.0), imported.getState(key("L-Lactate")));
		// Alanine's window is not in the source and survives the import.
		assertEquals(new Profile(1.2, 1.4), imported.getValue(alanine0));
	}

	@Test
	void spectralAlignmentMovesTheReferenceClusterToTheTarget() throws Exception
	{
		Path[] files = files(truth(0.005));
		open(files[2], FORMATE_0, null, FORMATE);
		// An array, so the lambda can hand the value out.
		Double[] noTransformTarget = new Double[1];
		BatchEditConfig config = wizard(() -> new BatchAlignDialog(host), files, page ->
		{
			if (page instanceof SpectralAlignmentStep)
			{
				TextField ppm = (TextField) page.lookup(".text-field");
				// Enter in the field while no transform is chosen keeps no target
				ppm.fireEvent(new ActionEvent());
				noTransformTarget[0] = ((SpectralAlignmentStep) page).getHost().getModel().getTargetPpm();
				fire(page, BatchMessages.batchSpectralAlignmentFixed$);
				ppm.setText("8.467");
				ppm.fireEvent(new ActionEvent());
			}
		});
		assertNull(noTransformTarget[0]);
		failedA(run(BatchMode.SPECTRAL_ALIGNMENT, config));
		// Fixing formate at 8.467 moves the spectrum by 0.015 ppm: formate's 0.005 becomes 0.02
		// and alanine's 0 becomes 0.015.
		assertEquals(0.02, main(files[2]).getShift(FORMATE_0).getValue(), 1e-9);
		assertEquals(0.015, main(files[2]).getShift(new AlignmentSpec(ALANINE, 0)).getValue(), 1e-9);
		// 9 = 0.015 × 600.
		assertEquals(0.015 * 600, CnxFiles.read(files[2]).spectrumData().csi().offset(), 1e-6);
	}

	@Test
	void linearFitGivesTheConcentrationsOfTheChosenCompoundsBack() throws Exception
	{
		MetaProfile saved = truth(0);
		// Saved at 0.2 mM, so the fit must move both states to the true 1 and 2 mM.
		saved.setState(FORMATE, Classification.of(0.2));
		saved.setState(ALANINE, Classification.of(0.2));
		Path[] files = files(only(FORMATE), truth(0), saved);
		open(files[2], null, null, FORMATE, ALANINE);
		BatchEditConfig config = wizard(() -> new LinearFitWizard(host, false, INDEXES), files, page ->
		{
			fromTable(page);
			if (page instanceof OptimizerSettingPane)
			{
				// an invalid concentration limit, then the unconstrained fit that needs none
				String use = bratenia.ccma.core.Messages.useLabel$;
				fire(page, use);
				Node limit = page.lookupAll(".radio-button").stream().filter(r -> ((ButtonBase) r).getText().equals(use)).findFirst()
					.orElseThrow().getParent().getChildrenUnmodifiable().get(1);
				((TextField) limit).setText("x");
				fire(page, bratenia.ccma.core.Messages.unconstrainedLabel$);
			}
		});
		failedA(run(BatchMode.CONCENTRATION_FIT, config));
		assertEquals(1.0, main(files[2]).getState(FORMATE).getValue(), 0.02);
		assertEquals(2.0, main(files[2]).getState(ALANINE).getValue(), 0.04);
	}

	@Test
	void legacyAutofitFindsShiftAndConcentration() throws Exception
	{
		MetaProfile saved = truth(0);
		saved.setState(FORMATE, Classification.of(0.3));
		Path[] files = files(only(ALANINE), truth(0.01), saved);
		open(files[2], null, null, FORMATE);
		BatchEditConfig config = wizard(() -> new LegacyAutoFitWizard(host, INDEXES), files, BatchRunnerTest::fromTable);
		failedA(run(BatchMode.LEGACY_AUTOFIT, config));
		assertEquals(0.01, main(files[2]).getShift(FORMATE_0).getValue(), 0.0015);
		assertEquals(1.0, main(files[2]).getState(FORMATE).getValue(), 0.1);
	}

	@Test
	void completeAutofitWritesTheBestProfilesAndReleasesItsCpus() throws Exception
	{
		MetaProfile saved = truth(0);
		saved.setState(FORMATE, Classification.of(0.3));
		Path[] files = files(only(ALANINE), truth(0.01), saved);
		open(files[2], null, null, FORMATE);
		// The property is compared after the run, so the autofit must hand back every CPU it
		// counted.
		String cpus = System.getProperty("nCPUsInUse", "0");
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		BatchEditConfig config = wizard(() -> new AutofitWizard(host, INDEXES), files, page ->
		{
			fromTable(page);
			if (page instanceof AutofitOptionsPage)
			{
				((AutofitOptionsPage) page).getHost().getModel().getSpectrumSettings().setFitAttempts(2);
				((AutofitOptionsPage) page).getHost().getModel().getSpectrumSettings().setSnappingLoops(1);
			}
		});
		assertTrue(failedA(run(BatchMode.AUTOFIT, config)).contains("report.csv"));
		// The best profiles go to a new file, the input name with _autofit.
		MetaProfile best = main(dir.resolve("c_autofit.cnx"));
		assertEquals(0.01, best.getShift(FORMATE_0).getValue(), 0.0015);
		assertEquals(1.0, best.getState(FORMATE).getValue(), 0.1);
		assertTrue(Files.readString(dir.resolve("report.csv")).contains("** best"));
		assertEquals(cpus, System.getProperty("nCPUsInUse"));
		// and its rounds' threads
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Thread.getAllStackTraces().keySet().stream()
			.noneMatch(t -> !threads.contains(t) && t.getName().startsWith("pool-")));
	}

	@Test
	void completeAutofitReportsTheFilesItCannotWrite() throws Exception
	{
		Path[] files = files(only(ALANINE), truth(0.01), truth(0));
		// Directories where the output files would go, so both writes fail.
		Files.createDirectories(dir.resolve("b_autofit.cnx"));
		Files.createDirectories(dir.resolve("c_autofit.cnx"));
		open(files[2], null, null, FORMATE);
		BatchEditConfig config = wizard(() -> new AutofitWizard(host, INDEXES), files, page ->
		{
			fromTable(page);
			if (page instanceof AutofitOptionsPage)
			{
				((AutofitOptionsPage) page).getHost().getModel().getSpectrumSettings().setFitAttempts(2);
				((AutofitOptionsPage) page).getHost().getModel().getSpectrumSettings().setSnappingLoops(1);
			}
		});
		// the first file's failed write cancels the second's rounds: both are reported failed
		String summary = run(BatchMode.AUTOFIT, config);
		assertTrue(summary.contains("b.cnx") && summary.contains("c.cnx"), summary);
	}

	@Test
	void snappingTheClustersOfARegionFindsTheShift() throws Exception
	{
		Path[] files = files(only(ALANINE), truth(0.01), truth(0));
		open(files[2], null, new Range(8.4, 8.5));
		BatchEditConfig config = wizard(() -> new CompoundSnapWizard(host, Operation.SNAP_CLUSTERS_SELECTED_REGION, INDEXES), files,
			page -> {});
		failedA(run(BatchMode.CLUSTER_SNAPPING_SELECTED_REGION, config));
		assertEquals(0.01, main(files[2]).getShift(FORMATE_0).getValue(), 0.0015);
	}

	@Test
	void automaticPhFindsThePhAndKeepsThePositions() throws Exception
	{
		AlignmentSettings formate = CompoundRegistry.getInstance().load(FORMATE);
		// Formate is shifted by its pH offset from 7 to 3.5, so a pH of 3.5 accounts for the whole
		// shift and leaves it at 0.
		MetaProfile truth = truth(formate.phOffset(3.5) - formate.phOffset(7));
		Path[] files = files(only(ALANINE), truth, truth);
		open(files[2], null, null, FORMATE);
		BatchEditConfig config = wizard(() -> new AutoPhWizard(host, Operation.AUTOMATIC_PH, INDEXES), files, BatchRunnerTest::fromTable);
		failedA(run(BatchMode.AUTO_PH, config));
		SampleFile read = CnxFiles.read(files[2]);
		assertEquals(3.5, read.spectrumData().getPh().getValue(), 0.011);
		assertEquals(0.0, read.profile().getShift(FORMATE_0).getValue(), 0.001);
	}

	@Test
	void csiLinewidthIsFittedOnTheReferenceCluster() throws Exception
	{
		Path[] files = files(only(ALANINE), truth(0), truth(0));
		open(files[2], FORMATE_0, null, FORMATE);
		BatchEditConfig config = wizard(() -> new CsiLinewidthWizard(host), files, page -> {});
		String summary = run(BatchMode.CSI_FROM_CLUSTER_FIT, config);
		// Both a.cnx and b.cnx fail: b.cnx has no formate cluster to fit.
		assertTrue(summary.contains("a.cnx") && summary.contains("b.cnx"), summary);
		Spectrum spectrum = CnxFiles.read(files[2]).spectrumData();
		assertTrue(spectrum.csi().automatic());
		// formate's line width, 1 Hz
		assertEquals(1.0, spectrum.csi().value(), 0.02);
	}

	@Test
	void ereticReportsTheCorrectionFactor() throws Exception
	{
		Path[] files = files(only(ALANINE), truth(0), truth(0));
		open(files[2], FORMATE_0, null, FORMATE);
		BatchEditConfig config = wizard(() -> new EreticQuantificationWizard(host), files, page ->
		{
			if (page instanceof EreticCorrectionStep)
			{
				List<Node> fields = new ArrayList<>(page.lookupAll(".text-field"));
				((TextField) fields.get(0)).setText("9.4");
				((TextField) fields.get(1)).setText("9.6");
				((TextField) fields.get(2)).setText("2");
			}
		});
		assertTrue(run(BatchMode.ERETIC_CORRECTION_FACTOR, config).contains("report.csv"));
		List<String> report = Files.readAllLines(dir.resolve("report.csv"));
		String row = report.stream().filter(l -> l.contains("c.cnx")).findFirst().orElseThrow();
		// ERETIC peak as tall and wide as formate's at 1 mM, its area taken as pi/2 height half-width: 2 x 2 mM / 1 mM
		assertEquals(4.0, Double.parseDouble(row.substring(row.lastIndexOf(',') + 1).replace("\"", "")), 0.2, row);
		// b.cnx has no formate and is listed as not profiled.
		assertTrue(report.stream().anyMatch(l -> l.contains("b.cnx") && l.contains("not profiled")), report.toString());
	}

	@Test
	void updateToANewLibraryKeepsThePositions() throws Exception
	{
		Path[] files = files(only(ALANINE), truth(0.01), truth(0.01));
		Path out = Files.createDirectories(dir.resolve("out"));
		String xml = new String(BatchRunnerTest.class.getResourceAsStream("/library/formate.xml").readAllBytes());
		Path from = Files.createDirectories(dir.resolve("old")), to = Files.createDirectories(dir.resolve("new"));
		Files.writeString(from.resolve("index.txt"), "formate.xml\n");
		Files.writeString(to.resolve("index.txt"), "formate.xml\n");
		Files.writeString(from.resolve("formate.xml"), xml);
		// The new library moves formate from 8.447 to 8.452 and has a later save date value.
		Files.writeString(to.resolve("formate.xml"), xml.replace("8.447", "8.452").replace("1704067200000", "1704067300000"));
		open(files[2], null, null);
		BatchEditConfig config = wizard(() -> new CnxProfileUpdateWizard(host), files, out, page ->
		{
			if (page instanceof UpdateStep)
			{
				((UpdateStep) page).getHost().getModel().setSourceCmpPack(from.resolve("index.txt"));
				((UpdateStep) page).refresh();
				// A path to index.txt is refused.
				assertTrue(!((UpdateStep) page).isValid(), "a pack is a folder");
				((UpdateStep) page).getHost().getModel().setSourceCmpPack(from);
				((UpdateStep) page).getHost().getModel().setTargetCmpPack(to);
				((UpdateStep) page).refresh();
			}
		});
		failedA(run(BatchMode.UPDATE_PROFILE_NEWLIB, config));
		MetaProfile updated = main(out.resolve("c.cnx"));
		ClusterKey newKey = updated.activeKeys().first();
		assertEquals(1704067300000L, newKey.getLastSaveDateMs());
		// The position is kept: 8.447 + 0.01 = 8.457 = 8.452 + 0.005.
		assertEquals(0.005, updated.getShift(new AlignmentSpec(newKey, 0)).getValue(), 1e-9);
		// Files are written to the output folder even when they lack the updated compound.
		assertTrue(Files.exists(out.resolve("b.cnx")));
	}

	@Test
	void chemicalShiftStatisticsReportTheMeanPosition() throws Exception
	{
		Path[] files = files(only(ALANINE), truth(0.02), truth(0.02));
		open(files[2], null, null);
		BatchEditConfig config = wizard(() -> new ChemShiftWizard(host), files, page -> {});
		failedA(run(BatchMode.CHEM_SHIFT_STATS, config));
		String report = Files.readString(dir.resolve("report.csv"));
		// 8.467 is 8.447 plus the 0.02 shift.
		assertTrue(report.contains("Formate") && report.contains("8.467"), report);
	}

	@Test
	void chemicalShiftStatisticsSkipACompoundMissingFromTheLibrary() throws Exception
	{
		MetaProfile saved = truth(0.02);
		// A random UUID, so this compound cannot be in the library.
		saved.setState(new ClusterKey(UUID.randomUUID(), 1L, "Unlisted"), Classification.of(1.0));
		Path[] files = files(only(ALANINE), truth(0.02), saved);
		open(files[2], null, null);
		BatchEditConfig config = wizard(() -> new ChemShiftWizard(host), files, page -> {});
		failedA(run(BatchMode.CHEM_SHIFT_STATS, config));
		assertTrue(Files.readString(dir.resolve("report.csv")).contains("8.467"));
	}

	@Test
	void batchActionsAreOfferedOnTheSelectionAndRefusedWithoutALicence() throws Exception
	{
		// A real .cnx here, unlike the a.cnx made by files().
		open(cnx("a.cnx", truth(0)), null, null, FORMATE);
		// Lets the action's enabled state follow the new selection.
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(host.getActions().batchAutoPhSelectedCompoundsAction.isEnabled());
		List<Window> before = shown();
		Checks.run(host.getActions().batchAutoPhSelectedCompoundsAction::fire);
		// Fired through the action, so the licence check stands in the way and the dialog mentions
		// the licence.
		assertTrue(dismiss(before).contains("licen"));
	}
}
