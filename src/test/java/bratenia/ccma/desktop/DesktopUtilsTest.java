/*
 * Checks that the mail, open and browse helpers each report a failure in a dialog titled with the
 * matching message, and what that dialog offers. Each test calls a helper and waits for the titled
 * stage. It then reads the content text of the dialog pane and presses a button, so no window
 * stays open for the next test.
 */
package bratenia.ccma.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.Messages;
import bratenia.utils.checks.Checks;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without desktop support (headless) each desktop operation ends in its failure dialog. */
class DesktopUtilsTest
{
	/**
	 * The toolkit must run before any dialog can be shown, and the start also works when the
	 * toolkit is already running.
	 */
	@BeforeAll
	static void fx()
	{
		FxWindows.start();
	}

	private static String content(Stage dialog)
	{
		return ((DialogPane) dialog.getScene().getRoot()).getContentText();
	}

	@Test
	void mailFailureNamesTheAddress() throws Exception
	{
		DesktopUtils.mailTo(URI.create("mailto:help@vendor.example?subject=Simulator"));
		Stage dialog = FxWindows.await(s -> Messages.desktopUtilsFailedMailTitle$.equals(s.getTitle()));
		assertNotNull(dialog);
		assertTrue(content(dialog).contains("help@vendor.example"));
		FxWindows.press(dialog, null);
	}

	@Test
	void revealFailureFallsBackToTheFolder(@TempDir Path dir) throws Exception
	{
		DesktopUtils.openPath(Files.createFile(dir.resolve("card.xmc")));
		Stage dialog = FxWindows.await(s -> Messages.desktopUtilsFailedOpenTitle$.equals(s.getTitle()));
		assertNotNull(dialog);
		assertTrue(content(dialog).contains(dir.toString()));
		// Opening a file falls back to its folder, so the message must name the folder and not the
		// file.
		assertTrue(!content(dialog).contains("card.xmc"));
		FxWindows.press(dialog, null);
	}

	@Test
	void browseFailureCopiesTheAddress() throws Exception
	{
		DesktopUtils.browseUri(URI.create("https://www.vendor.example/support"));
		Stage dialog = FxWindows.await(s -> Messages.desktopUtilsFailedBrowseTitle$.equals(s.getTitle()));
		assertNotNull(dialog);
		FxWindows.press(dialog, Messages.desktopUtilsFailedBrowseCopyButton$);
		String[] copied = new String[1];
		// The system clipboard is read on the graphics thread, so the one-element array carries
		// the text out of the call.
		Checks.run(() -> copied[0] = Clipboard.getSystemClipboard().getString());
		assertEquals("https://www.vendor.example/support", copied[0]);
	}
}
