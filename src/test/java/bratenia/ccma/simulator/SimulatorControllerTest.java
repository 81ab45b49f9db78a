/*
 * Starts the Simulator through an open request, as a launch with an optional file would, and
 * checks its window, document lines and title. The start helper waits for the SimulatorWindow and
 * then answers the dialogs it owns in order. First comes an open-failure dialog, when an error is
 * expected, then the unlicensed-feature notice, then the welcome dialog. Each run ends by closing
 * every Simulator module and checking that none remain, so the next start begins from none.
 */
package bratenia.ccma.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.ModuleManager;
import bratenia.ccma.application.modules.OpenRequest;
import bratenia.ccma.desktop.FxWindows;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.shape.Polyline;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code simulator [file]}: window, document, start-up check (refused), welcome dialog. */
class SimulatorControllerTest
{
	/**
	 * Static, so the class's tests share one directory; the .sim files are written into it.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void fx()
	{
		FxWindows.start();
	}

	/**
	 * Opens the Simulator as the start does; checks the error shown for a bad file, then dismisses
	 * the unlicensed notice and the welcome dialog.
	 */
	private static SimulatorWindow start(Path file, String error) throws InterruptedException
	{
		new OpenRequest(AppType.SIMULATOR, file).execute();
		SimulatorWindow window = (SimulatorWindow) FxWindows.await(s -> s instanceof SimulatorWindow);
		assertNotNull(window);
		if (error != null)
		{
			// The failure dialog's content must contain the given text, such as "row 1", and it is
			// dismissed before the other dialogs are awaited.
			Stage failed = FxWindows.await(s -> s.getOwner() == window && Messages.openFailedTitle$.equals(s.getTitle()));
			assertTrue(((DialogPane) failed.getScene().getRoot()).getContentText().contains(error));
			FxWindows.press(failed, null);
		}
		// The next owned stage must be the unlicensed notice, titled with the plural form of the
		// unlicensed-feature title.
		Stage refusal = FxWindows.await(s -> s.getOwner() == window);
		assertEquals(bratenia.ccma.core.Messages.pluralize(bratenia.ccma.core.Messages.unlicensedFeatureDialogTitle$, true),
				refusal.getTitle());
		FxWindows.press(refusal, null);
		// The refusal is excluded so that the same stage is not matched again as the welcome
		// dialog.
		Stage welcome = FxWindows.await(s -> s.getOwner() == window && s != refusal);
		assertNotNull(welcome);
		FxWindows.press(welcome, null);
		return window;
	}

	private static int lines(SimulatorWindow window)
	{
		// The document's lines are counted as the items of the first list view in the window.
		return ((ListView<?>) window.getScene().getRoot().lookup(".list-view")).getItems().size();
	}

	private static void closeAll()
	{
		Checks.run(() -> ModuleManager.getInstance().getModules(AppType.SIMULATOR).forEach(m -> m.close()));
		assertTrue(ModuleManager.getInstance().getModules(AppType.SIMULATOR).isEmpty());
	}

	@Test
	void startsWithTheDefaultDocument() throws Exception
	{
		SimulatorWindow window = start(null, null);
		// The default document has eight lines.
		assertEquals(8, lines(window));
		assertEquals("Simulator - " + Messages.defaultDocumentName$, window.getTitle());
		Polyline trace = null;
		// The trace may be drawn later, so the lookup is retried up to 50 times at 100 ms. The
		// polyline holds an x and a y for each point, hence 2 * ViewContext.POINTS values.
		for (int i = 0; i < 50 && trace == null; i++, Thread.sleep(100))
			trace = (Polyline) window.getScene().getRoot().lookup("Polyline");
		assertEquals(2 * ViewContext.POINTS, trace.getPoints().size());
		closeAll();
	}

	@Test
	void opensTheGivenDocumentAndReportsBadRows() throws Exception
	{
		// A comment line and two rows of three numbers give two lines, and the title uses the file
		// name.
		Path good = Files.writeString(dir.resolve("two.sim"), "# two lines\n1.0 2.0 0.01\n3.5 1 0.02\n");
		SimulatorWindow window = start(good, null);
		assertEquals(2, lines(window));
		assertEquals("Simulator - two.sim", window.getTitle());
		closeAll();

		// A row with only two numbers is reported as a failure naming row 1, and the list stays
		// empty.
		window = start(Files.writeString(dir.resolve("bad.sim"), "1.0 2.0\n"), "row 1");
		assertEquals(0, lines(window));
		closeAll();
	}
}
