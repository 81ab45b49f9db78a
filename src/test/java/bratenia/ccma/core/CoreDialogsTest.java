/*
 * Opens the application's dialogs from background threads and works them through FxWindows. Each
 * dialog is found by its window title and answered by pressing a button by its text. Calls that
 * return an answer are wrapped in a FutureTask, so the answer can be read with a 5 second limit
 * after the button is pressed.
 */
package bratenia.ccma.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.AppType;
import bratenia.ccma.core.data.license.LicenseFeature;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.desktop.FxWindows;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The error dialog of an uncaught exception with its log viewer, the licence refusal, the overwrite question, and
 * a dialog's answer when it is opened again.
 */
class CoreDialogsTest
{
	@BeforeAll
	static void startFx()
	{
		FxWindows.start();
	}

	/** Runs the call off the graphics thread and returns the dialog it opens. */
	private static Stage opens(Runnable call, String title) throws InterruptedException
	{
		// The call runs on a new thread because it may block until the dialog is answered, while
		// this thread waits for the window and then presses its button.
		new Thread(call).start();
		Stage dialog = FxWindows.await(s -> title.equals(s.getTitle()));
		assertNotNull(dialog, title);
		return dialog;
	}

	@Test
	void uncaughtExceptionShowsTheErrorDialogAndTheLog() throws Exception
	{
		Stage error = opens(() -> new UncaughtErrorHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom")), Messages.commonErrUnknownErrTitle$);
		FxWindows.press(error, Messages.commonErrUnknownErrSaveLogButtonText$);
		// The log window has the save-log button's text as its title and must be a different stage
		// from the error dialog.
		Stage log = FxWindows.await(s -> s != error && Messages.commonErrUnknownErrSaveLogButtonText$.equals(s.getTitle()));
		assertNotNull(log);
		// The log text must include the exception's message, "boom".
		assertTrue(((TextArea) ((DialogPane) log.getScene().getRoot()).getContent()).getText().contains("boom"));
		FxWindows.press(log, ButtonType.CLOSE.getText());
	}

	@Test
	void restrictedFeatureIsRefused() throws Exception
	{
		// The refusal is opened with no owner window, and its text must name the profiler
		// application.
		Stage dialog = opens(() -> FeatureDialogs.showRestrictedFeature(null, LicenseFeature.PROCESSOR_SAVE),
				Messages.pluralize(Messages.unlicensedFeatureDialogTitle$, true));
		assertTrue(((DialogPane) dialog.getScene().getRoot()).getContentText().contains(AppType.PROFILER.getTitle()));
		FxWindows.press(dialog, null);
	}

	@Test
	void overwriteAsksOnlyForExistingFiles(@TempDir Path dir) throws Exception
	{
		// A path that does not exist is confirmed with no dialog, so this call can run directly on
		// the test thread.
		assertTrue(OverwriteChecks.confirmOverwrite(null, dir.resolve("new.xmc")));
		Path existing = Files.createFile(dir.resolve("old.xmc"));
		FutureTask<Boolean> answer = new FutureTask<>(() -> OverwriteChecks.confirmOverwrite(null, existing));
		FxWindows.press(opens(answer, Messages.pluralize(Messages.fileutilsOverwriteTitle$, false)), ButtonType.NO.getText());
		// Answering No must make confirmOverwrite return false.
		assertFalse(answer.get(5, TimeUnit.SECONDS));
	}

	@Test
	void dialogClosedByItsWindowAfterAnEarlierOkIsCancelled() throws Exception
	{
		// onButtonPressed calls super first and then sets "chosen", so any press of OK leaves a
		// result to be reset when the dialog is closed later.
		BaseDialog<String> dialog = new BaseDialog<>(null, "Base", null, false, false)
		{
			@Override
			protected Region createContent()
			{
				return new StackPane();
			}

			@Override
			protected void onButtonPressed(ButtonBase button)
			{
				super.onButtonPressed(button);
				setResult("chosen");
			}
		};
		FutureTask<BaseDialog<String>> first = new FutureTask<>(dialog::open);
		FxWindows.press(opens(first, "Base"), "OK");
		// The first opening was closed with OK, so the dialog is not cancelled.
		assertFalse(first.get(5, TimeUnit.SECONDS).isCancelled());
		FutureTask<BaseDialog<String>> second = new FutureTask<>(dialog::open);
		Stage window = opens(second, "Base");
		// Closes the second opening by a window close request, as the window's close control
		// would, not by a button.
		Checks.run(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
		// Closing the window after an earlier OK must mark the dialog cancelled and clear the
		// result left by the first opening.
		assertTrue(second.get(5, TimeUnit.SECONDS).isCancelled());
		assertNull(dialog.getResult());
	}
}
