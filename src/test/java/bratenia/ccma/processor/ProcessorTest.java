/*
 * Drives the Processor through its window: opening a generated file, line broadening with undo,
 * the pH indicator overlay, auto phasing, a spectrum too small to phase, and details edits with
 * undo and redo. The toolkit, a temporary home and import settings that leave files unprocessed
 * are set up once. Each test then opens sample.jjj, whose phase is 60° off, in a new context and
 * closes it through the exit action afterwards. Work on graphics objects goes through Checks.run,
 * and await polls a condition there until the background tasks have produced the expected state.
 */
package bratenia.ccma.processor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.ModuleManager;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.keys.DefaultSettings;
import bratenia.ccma.application.prefs.keys.ImportDefaults;
import bratenia.ccma.base.data.spectrum.operations.Broadening;
import bratenia.ccma.base.view.chart.overlays.ChartOverlay;
import bratenia.ccma.core.data.spectrum.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.ph.csi.Kind;
import bratenia.ccma.ph.csi.PHIndicator;
import bratenia.ccma.spectrum.edit.SetCommentAction;
import bratenia.ccma.spectrum.edit.SetNucleusTypeAction;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Processor's start, line broadening, pH calibration, auto-phasing and spectrum details edits, driven through its window, menus' actions and tasks. */
class ProcessorTest
{
	/**
	 * SW is the sweep width in Hz, so the generated points lie 1/6000 s apart.
	 */
	private static final int POINTS = 2048;
	private static final double SF = 600.0, SW = 6000.0;
	/**
	 * The one temporary folder serves as the home and holds every generated file.
	 */
	private static java.nio.file.Path dir;
	private ProcessorContext processor;

	@BeforeAll
	static void startFx() throws Exception
	{
		dir = Files.createTempDirectory("processor");
		System.setProperty("bratenia.home", dir.toString());
		FxWindows.start();
		// the fixtures are Varian files: opened as they are, without the Varian import's processing
		Config.put(ImportDefaults.AGILENT_FID_ZERO_FILL, 1);
		Config.put(ImportDefaults.AGILENT_FID_LINE_BROADENING, 0.0);
		Config.put(ImportDefaults.AGILENT_FID_PHASING_AUTO, false);
	}

	/** A titled .jjj file of four decaying lines (12.7 Hz wide, one at 0 ppm) whose phase is off by the given angle. */
	static java.nio.file.Path spectrumFile(String name, double phase) throws Exception
	{
		return spectrumFile(name, phase, POINTS);
	}

	static java.nio.file.Path spectrumFile(String name, double phase, int size) throws Exception
	{
		StringBuilder re = new StringBuilder(), im = new StringBuilder();
		java.util.Random noise = new java.util.Random(3);
		for (int i = 0; i < size; i++)
		{
			// Each point adds noise of σ 0.002 from seed 3 to four lines at −1500, 0, 300 and 1800
			// Hz.
			double t = i / SW, x = 0.002 * noise.nextGaussian(), y = 0.002 * noise.nextGaussian();
			for (double f : new double[] { -1500, 0, 300, 1800 })
			{
				double a = 2 * Math.PI * f * t + phase, decay = Math.exp(-t * 40);
				x += decay * Math.cos(a);
				y += decay * Math.sin(a);
			}
			re.append(i == 0 ? "" : ",").append(x);
			im.append(i == 0 ? "" : ",").append(y);
		}
		String points = "[[" + re + "],[" + im + "]]";
		String info = "\"SpectrometerFrequencies\":[" + SF + "],\"SW\":[" + SW + "],\"SpectrumTypeExt\":[0],\"Title\":\"Sample 1\","
			+ "\"OrigFileFormat.str\":\"VnmrJ\",\"OrigFilename.filename.str\":\"fid\",\"Nucleides\":[{\"Isotope\":1,\"Name\":\"H\"}],"
			+ "\"OriginalParameters\":{\"procpar\":{\"nt\":16,\"rfl\":3000,\"rfp\":0}}";
		// The raw points and the top-level points are the same arrays.
		return Files.writeString(dir.resolve(name), "{\"NMR\":{\"NMRData\":[{\"nDim\":1,\"RawData\":{\"SpecInfo\":{" + info
			+ "},\"DataPoints\":" + points + "},\"SpecInfo\":{\"SpectrumTypeExt\":[0],\"OrigFilename\":\"fid\",\"Nucleides\":[{\"Name\":\"H\"}]},"
			+ "\"DataPoints\":" + points + "}]}}");
	}

	/**
	 * Polls up to 200 times, 50 ms apart, about ten seconds in all, and then fails. A condition
	 * that throws is rethrown wrapped in an IllegalStateException.
	 */
	static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			boolean[] met = new boolean[1];
			Checks.run(() ->
			{
				try
				{
					met[0] = condition.call();
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			if (met[0])
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits until the tasks queued so far have run and been recorded for undo. */
	private void sync() throws Exception
	{
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		processor.execute(new bratenia.utils.tasks.BackgroundTask(false, false)
		{
			@Override
			public void run()
			{
				done.countDown();
			}
		});
		// The latch opens only when the executor reaches this task, so the wait has no time limit.
		done.await();
	}

	@BeforeEach
	void open() throws Exception
	{
		java.nio.file.Path file = spectrumFile("sample.jjj", Math.toRadians(60));
		// The context is made and the file opened on the graphics thread, and await then waits
		// until the spectrum has loaded.
		Checks.run(() ->
		{
			processor = new ProcessorContext();
			processor.openDocument(file);
		});
		await(() -> processor.getSpectrum() != null);
	}

	@AfterEach
	void close()
	{
		// The exit action closes the window, so the next test's context starts alone.
		Checks.run(() -> processor.exitAction.fire());
	}

	private <T extends Node> T find(String selector)
	{
		Node[] found = new Node[1];
		// lookup gives the first match or null; the cast is unchecked, so the caller's type must
		// fit the node.
		Checks.run(() -> found[0] = processor.getWindowHolder().getScene().getRoot().lookup(selector));
		@SuppressWarnings("unchecked")
		T node = (T) found[0];
		return node;
	}

	@Test
	void startShowsTheSpectrumAndTheWelcomeDialog() throws Exception
	{
		// the opened document is unchanged although the details pane shows its title as comment
		Checks.run(() -> { });
		assertTrue(processor.getWindowHolder().getTitle().endsWith("sample.jjj"));
		assertEquals("Sample 1", processor.getSpectrum().getComment());
		await(() -> processor.getChart().boundsProperty().get().getWidth() > 0);
		assertNotNull(find("#specpane"));
		// every label of the details sidebar reads in full at the window's start size
		List<String> cut = new java.util.ArrayList<>();
		// A label counts as cut when its laid-out width is more than half a pixel below its
		// preferred width.
		Checks.run(() -> processor.getWindowHolder().getScene().getRoot().lookupAll(".spec-pane-field-label").stream()
			.filter(label -> label.getLayoutBounds().getWidth() < ((Label) label).prefWidth(-1) - 0.5).forEach(label -> cut.add(((Label) label).getText())));
		assertEquals(List.of(), cut);
		Config.put(DefaultSettings.WELCOME_DIALOG, true);
		// With the welcome dialog on, opening another Processor shows a dialog owned by a window.
		// After its first button is pressed, one Processor module must be listed, and the window
		// other than this context's is then hidden.
		Checks.runLater(() -> ModuleManager.getInstance().open(AppType.PROCESSOR, null));
		Stage welcome = FxWindows.await(s -> s.getTitle() != null && s.getTitle().equals(AppType.PROCESSOR.getTitle()) && s.getOwner() != null);
		assertNotNull(welcome);
		FxWindows.press(welcome, null);
		await(() -> ModuleManager.getInstance().getModules(AppType.PROCESSOR).size() == 1);
		Checks.run(() -> javafx.stage.Window.getWindows().stream().filter(w -> w != processor.getWindowHolder() && w.getScene().lookup("#specpane") != null).findFirst().orElseThrow().hide());
	}

	@Test
	void fileThatDoesNotParseShowsAnError() throws Exception
	{
		java.nio.file.Path broken = Files.writeString(dir.resolve("broken.jjj"), "{\"NMR\": [1, 2");
		Spectrum before = processor.getSpectrum();
		processor.openDocument(broken);
		// The error is the stage owned by this window, and the failed open must keep the earlier
		// spectrum.
		Stage error = FxWindows.await(s -> s.getOwner() == processor.getWindowHolder());
		assertNotNull(error);
		FxWindows.press(error, null);
		assertSame(before, processor.getSpectrum());
	}

	@Test
	void lineBroadeningIsAppliedAndUndone() throws Exception
	{
		double[] before = processor.getSpectrum().getData().clone();
		Checks.run(() -> processor.broadeningAction.fire());
		// The first text field on the window is the broadening value.
		TextField value = find(".text-field");
		Checks.run(() ->
		{
			value.requestFocus();
			value.setText("5");
		});
		// the typed value is applied once: when the field loses the focus to the button, and the button is pressed
		Button apply = find("#apply");
		Checks.run(() ->
		{
			apply.requestFocus();
			apply.fire();
		});
		// The broadening must be recorded as one action with undo enabled, and it must lower the
		// maximum by more than 10%.
		await(() -> processor.getSpectrum().getActions().size() == 1 && processor.undoAction.isEnabled());
		Broadening broadening = (Broadening) processor.getSpectrum().getActions().get(0);
		assertEquals(5.0, broadening.getValue());
		assertTrue(max(processor.getSpectrum().getData()) < max(before) * 0.9);
		// Undo is fired only once the status label at the bottom has been cleared.
		await(() -> ((Label) ((BorderPane) processor.getWindowHolder().getScene().getRoot()).getBottom()).getText() == null);
		Checks.run(() -> processor.undoAction.fire());
		await(() -> processor.getSpectrum().getActions().isEmpty());
		assertEquals(max(before), max(processor.getSpectrum().getData()), 1e-9);
		// the target mode broadens the measured 12.7 Hz lines of a phased spectrum to the target
		processor.openDocument(spectrumFile("phased.jjj", 0));
		await(() -> processor.getWindowHolder().getTitle().endsWith("phased.jjj"));
		// The second radio button picks the target mode, and the second text field takes the
		// target width of 20 Hz.
		Checks.run(() ->
		{
			processor.broadeningAction.fire();
			((RadioButton) processor.getWindowHolder().getScene().getRoot().lookupAll(".radio-button").toArray()[1]).fire();
			((TextField) processor.getWindowHolder().getScene().getRoot().lookupAll(".text-field").toArray()[1]).setText("20");
			((Button) find("#apply")).fire();
		});
		await(() -> processor.getSpectrum().getActions().size() == 1);
		// Worked: 20 − 40/π ≈ 20 − 12.73 = 7.27 Hz of broadening, within 0.5.
		assertEquals(20 - 40 / Math.PI, ((Broadening) processor.getSpectrum().getActions().get(0)).getValue(), 0.5);
	}

	@Test
	void phPanelDrawsTheIndicatorMarkers() throws Exception
	{
		Checks.run(() -> processor.phAction.fire());
		ChartOverlay overlay = (ChartOverlay) processor.getChart().getChildrenUnmodifiable().stream()
			.filter(n -> n instanceof ChartOverlay).findFirst().orElseThrow();
		Callable<List<Double>> markers = () -> overlay.getChildrenUnmodifiable().stream().filter(n -> n instanceof Line)
			.map(n -> ((Line) n).getStartX()).collect(Collectors.toList());
		List<Double> at7 = markers.call();
		// The overlay must draw one line for each peak of every indicator.
		assertEquals(java.util.Arrays.stream(PHIndicator.INDICATORS).mapToInt(PHIndicator::getCount).sum(), at7.size());
		TextField ph = find("#ph");
		// Changing the pH field must move the markers, and the close button must remove the
		// overlay.
		Checks.run(() -> ph.setText("4.5"));
		assertNotEquals(at7, markers.call());
		Checks.run(() -> ((Button) find("#closeTool")).fire());
		assertTrue(processor.getChart().getChildrenUnmodifiable().stream().noneMatch(n -> n instanceof ChartOverlay));
	}

	@Test
	void autoPhaseTurnsTheLinesPositive() throws Exception
	{
		double[] before = processor.getSpectrum().getData().clone();
		// The 60° phase error makes the data dip below −30% of its maximum.
		assertTrue(min(before) < -0.3 * max(before));
		Checks.run(() -> processor.zeroPhaseAction.fire());
		await(() -> processor.getSpectrum().getActions().size() == 1);
		double[] data = processor.getSpectrum().getData();
		// Zero-order phasing must lift the minimum above −5% of the maximum.
		assertTrue(min(data) > -0.05 * max(data));
		Checks.run(() -> processor.autoPhaseAction.fire());
		await(() -> processor.getSpectrum().getActions().size() == 2);
		// Syncing lets the auto phase task be recorded before undo is fired; undo must then give
		// back the zero-phased data.
		sync();
		Checks.run(() -> processor.undoAction.fire());
		await(() -> processor.getSpectrum().getActions().size() == 1);
		assertEquals(max(data), max(processor.getSpectrum().getData()), 1e-9);
	}

	@Test
	void autoPhaseLeavesATooSmallSpectrumAsItIs() throws Exception
	{
		// With 512 points, zero phasing only shows a dialog: the data stays the same, no action is
		// recorded, the title gets no asterisk and undo stays disabled.
		java.nio.file.Path small = spectrumFile("small.jjj", Math.toRadians(60), 512);
		processor.openDocument(small);
		await(() -> processor.getSpectrum().size() == 512);
		double[] before = processor.getSpectrum().getData().clone();
		Checks.run(() -> processor.zeroPhaseAction.fire());
		Stage told = FxWindows.await(s -> s.getOwner() == processor.getWindowHolder());
		assertNotNull(told);
		FxWindows.press(told, null);
		await(() -> !told.isShowing());
		Checks.run(() -> { });
		assertTrue(processor.getSpectrum().getActions().isEmpty());
		assertArrayEquals(before, processor.getSpectrum().getData());
		assertFalse(processor.getWindowHolder().getTitle().endsWith("*"));
		assertFalse(processor.undoAction.isEnabled());
	}

	@Test
	void detailsEditsAreUndone() throws Exception
	{
		String original = processor.getSpectrum().getComment();
		// Both edits run as queued tasks, and together they must mark the title with an asterisk.
		processor.execute(new SetCommentAction(processor, "calibrated"));
		processor.execute(new SetNucleusTypeAction(processor, Kind.C13));
		await(() -> processor.getSpectrum().getNucleusType() == Kind.C13 && processor.undoAction.isEnabled());
		sync();
		assertEquals("calibrated", processor.getSpectrum().getComment());
		assertTrue(processor.getWindowHolder().getTitle().endsWith("*"));
		// Undo reverses the edits in reverse order, nucleus first and then comment, and redo puts
		// the comment back. Syncing between steps lets each change be recorded first.
		Checks.run(() -> processor.undoAction.fire());
		await(() -> processor.getSpectrum().getNucleusType() == Kind.H1);
		sync();
		Checks.run(() -> processor.undoAction.fire());
		await(() -> original.equals(processor.getSpectrum().getComment()));
		sync();
		Checks.run(() -> processor.redoAction.fire());
		await(() -> "calibrated".equals(processor.getSpectrum().getComment()));
	}

	@Test
	void aListenerOfSeveralAttributesHearsEachThatChanged()
	{
		List<Peak.Attribute> heard = new java.util.ArrayList<>();
		// The listener is registered for two attributes, so one fire of both must call it once for
		// each, COMMENT then PH.
		processor.getPeak().addListener((spectrum, attribute) -> heard.add(attribute), Peak.Attribute.COMMENT, Peak.Attribute.PH);
		Checks.run(() -> processor.getPeak().fire(processor.getSpectrum(), java.util.EnumSet.of(Peak.Attribute.COMMENT, Peak.Attribute.PH)));
		assertEquals(List.of(Peak.Attribute.COMMENT, Peak.Attribute.PH), heard);
	}

	private static double max(double[] data)
	{
		// orElseThrow fails only on an empty array.
		return java.util.Arrays.stream(data).max().orElseThrow();
	}

	private static double min(double[] data)
	{
		return java.util.Arrays.stream(data).min().orElseThrow();
	}
}
