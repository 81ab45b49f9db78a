/*
 * Drives the batch process wizard through its JavaFX scene graph. Each test builds a
 * BatchProcessWizard on a ProcessorContext, sets the chosen files on its model and presses the
 * "#next" button to move between pages. Controls on a page are found by style class and picked by
 * index. The toolkit is started once for the class and CsiRegistry is reloaded after bratenia.home
 * is pointed at a fresh directory.
 */
package bratenia.ccma.batchwizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.base.view.chart.overlays.ChartOverlay;
import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.shape.Line;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch process wizard: no files chosen keeps it on the first page; chosen .cnx files let it go on; a typed value
 * reaches the settings when the field loses the focus; empty or invalid fields, in its pages and in the Processor's pH
 * and line broadening tools, raise no error.
 */
class BatchProcessWizardTest
{
	/**
	 * JUnit gives each test a new directory, so each test can create its own a.cnx without
	 * clashing.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startFx() throws Exception
	{
		System.setProperty("bratenia.home", Files.createTempDirectory("home").toString());
		// Platform.startup throws IllegalStateException when the toolkit is already running, for
		// example when another test class started it in the same JVM; that case is ignored.
		try
			{
				Platform.startup(() -> { });
			}
		catch (IllegalStateException alreadyStarted)
			{
				// toolkit already running
			}
		// Reloaded after bratenia.home is set, so the registry is read against the temporary home.
		CsiRegistry.reload();
	}

	@Test
	void noFilesChosen() throws Exception
	{
		// An empty file is enough here, because only the name and extension are used to decide
		// whether Next is enabled.
		Path cnx = Files.createFile(dir.resolve("a.cnx"));
		Checks.run(() ->
			{
				BatchProcessWizard wizard = new BatchProcessWizard(new ProcessorContext());
				Button next = (Button) wizard.getWindow().getScene().lookup("#next");
				assertTrue(next.isDisabled());
				// A .txt file, which does not even exist, is not counted as a .cnx file, so Next
				// stays disabled.
				wizard.getModel().setChosenFiles(new Path[] {dir.resolve("notes.txt")});
				assertTrue(next.isDisabled());
				wizard.getModel().setChosenFiles(new Path[] {cnx});
				assertFalse(next.isDisabled());
				assertTrue(wizard.getModel().getCnxFiles().contains(cnx));
			});
	}

	@Test
	void typedLineBroadeningReachesTheSummaryWhenFocusLeaves() throws Exception
	{
		Path cnx = Files.createFile(dir.resolve("a.cnx"));
		// One-slot arrays carry the wizard and the summary text out of the lambda, so the
		// assertions can run after Checks.run returns.
		BatchProcessWizard[] wizard = new BatchProcessWizard[1];
		String[] summary = new String[1];
		Checks.run(() ->
			{
				wizard[0] = new BatchProcessWizard(new ProcessorContext());
				wizard[0].getModel().setChosenFiles(new Path[] {cnx});
				wizard[0].getWindow().show();
				Button next = (Button) wizard[0].getWindow().getScene().lookup("#next");
				// Two presses of Next lead to the page whose check boxes carry the processing step
				// names as ids.
				next.fire();
				next.fire();
				((CheckBox) wizard[0].getWindow().getScene().lookup("#LINE_BROADENING")).fire();
				next.fire();
				// lookup returns the first node with the text-field class, which is the line
				// broadening constant on this page.
				TextField constant = (TextField) wizard[0].getWindow().getScene().lookup(".text-field");
				// The field is focused, typed into, and then left by moving the focus to Next. The
				// value reaches the model only on that focus loss, so pressing Next without it
				// would leave the old constant in the summary.
				constant.requestFocus();
				constant.setText("3");
				next.requestFocus();
				next.fire();
				summary[0] = ((TextArea) wizard[0].getWindow().getScene().lookup(".text-area")).getText();
				wizard[0].close();
			});
		assertEquals(3.0, wizard[0].getModel().getLineBroadeningConstant());
		// The summary pads the label with spaces, so the exact spacing in this string must match
		// the summary format.
		assertTrue(summary[0].contains("constant:            3.0"), summary[0]);
	}

	@Test
	void anInvalidValueHoldsTheWizardOnlyWhileItsChoiceIsTaken() throws Exception
	{
		Path cnx = Files.createFile(dir.resolve("a.cnx"));
		// Slots 0 and 1 hold the shim correction page, before and after switching to the choice
		// that needs no value; slots 2 and 3 hold the same for region deletion.
		boolean[] held = new boolean[4];
		Checks.run(() ->
			{
				BatchProcessWizard wizard = new BatchProcessWizard(new ProcessorContext());
				wizard.getModel().setChosenFiles(new Path[] {cnx});
				Scene scene = wizard.getWindow().getScene();
				Function<String, Object[]> page = s -> scene.getRoot().lookupAll(s).toArray();
				Button next = (Button) scene.lookup("#next");
				next.fire();
				next.fire();
				((CheckBox) scene.lookup("#AUTO_SHIM_CORRECTION")).fire();
				((CheckBox) scene.lookup("#REGION_DELETION")).fire();
				next.fire();
				// shim correction, then region deletion: the field's choice, an invalid value, then the choice needing none
				for (int i = 0; i < 2; i++)
					{
						((RadioButton) page.apply(".radio-button")[1]).fire();
						((TextField) page.apply(".text-field")[0]).setText("x");
						// Radio button 1 selects the choice that uses the text field, and "x" is
						// not a valid value, so Next is expected to be disabled.
						held[2 * i] = next.isDisabled();
						((RadioButton) page.apply(".radio-button")[0]).fire();
						// Radio button 0 needs no value, so the same invalid text no longer holds
						// the wizard.
						held[2 * i + 1] = next.isDisabled();
						// Moves from the shim correction page to the region deletion page for the
						// second pass of the loop.
						next.fire();
					}
				wizard.close();
			});
		assertArrayEquals(new boolean[] {true, false, true, false}, held);
	}

	@Test
	void emptyOrInvalidFieldsRaiseNoError() throws Exception
	{
		// A real example spectrum is copied in, so the Processor has a chart and tools to open.
		Path spectrum = Files.copy(Path.of("examples/processor/spectrum.jjj"), dir.resolve("spectrum.jjj"));
		Path cnx = Files.createFile(dir.resolve("a.cnx"));
		ProcessorContext[] processor = new ProcessorContext[1];
		Checks.run(() -> (processor[0] = new ProcessorContext()).openDocument(spectrum));
		// openDocument does not wait for the spectrum, so this polls every 50 ms, each check
		// through Checks.run, until getSpectrum is non-null.
		for (boolean[] loaded = new boolean[1]; !loaded[0]; Thread.sleep(50))
			{
				Checks.run(() -> loaded[0] = processor[0].getSpectrum() != null);
			}
		Checks.run(() ->
			{
				// pH calibration: a redraw with a pH out of range keeps the markers of the last valid pH
				processor[0].phAction.fire();
				ChartOverlay overlay = (ChartOverlay) processor[0].getChart().getChildrenUnmodifiable().stream()
					.filter(n -> n instanceof ChartOverlay).findFirst().orElseThrow();
				Line marker = (Line) overlay.getChildrenUnmodifiable().stream().filter(n -> n instanceof Line).findFirst().orElseThrow();
				// The marker's position under the last valid pH is recorded before the pH field is
				// set to 20, which is out of range.
				double before = marker.getStartX();
				((TextField) processor[0].getWindowHolder().getScene().lookup("#ph")).setText("20");
				// Forces a redraw with the invalid pH; the marker must keep its x position and no
				// exception may escape.
				overlay.invalidate();
				assertEquals(before, marker.getStartX());
				// line broadening: choosing an empty target
				processor[0].broadeningAction.fire();
				// Looks up nodes in the Processor's current window, which now shows the line
				// broadening tool.
				Function<String, Object[]> tool = s -> processor[0].getWindowHolder().getScene().getRoot().lookupAll(s).toArray();
				((TextField) tool.apply(".text-field")[1]).setText("");
				((RadioButton) tool.apply(".radio-button")[1]).fire();
				// the wizard's pH, line broadening and shim correction pages: a field emptied, then the control beside it
				BatchProcessWizard wizard = new BatchProcessWizard(processor[0]);
				wizard.getModel().setChosenFiles(new Path[] {cnx});
				Scene scene = wizard.getWindow().getScene();
				Function<String, Object[]> page = s -> scene.getRoot().lookupAll(s).toArray();
				Button next = (Button) scene.lookup("#next");
				next.fire();
				next.fire();
				// Ticks the pH, line broadening and shim correction steps. The pages that follow
				// come in that order, and the loop below relies on that order.
				for (String step : new String[] {"CHANGE_PH", "LINE_BROADENING", "AUTO_SHIM_CORRECTION"})
					{
						((CheckBox) scene.lookup("#" + step)).fire();
					}
				next.fire();
				((RadioButton) page.apply(".radio-button")[1]).fire();
				((CheckBox) page.apply(".check-box")[0]).fire();
				((TextField) page.apply(".text-field")[0]).setText("");
				((CheckBox) page.apply(".check-box")[1]).fire();
				// With the pH field emptied and its check box toggled, Next must be disabled and
				// no error raised; typing 7 then makes the page valid again.
				assertTrue(next.isDisabled());
				((TextField) page.apply(".text-field")[0]).setText("7");
				next.fire();
				// Two passes, one for line broadening and one for shim correction: empty the
				// field, select radio button 1, expect Next disabled, then enter 1 and go on.
				for (int i = 0; i < 2; i++)
					{
						((TextField) page.apply(".text-field")[0]).setText("");
						((RadioButton) page.apply(".radio-button")[1]).fire();
						assertTrue(next.isDisabled());
						((TextField) page.apply(".text-field")[0]).setText("1");
						next.fire();
					}
				processor[0].exitAction.fire();
			});
	}
}
