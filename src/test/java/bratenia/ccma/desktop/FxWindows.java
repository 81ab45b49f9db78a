package bratenia.ccma.desktop;

import bratenia.ccma.core.editor.component.AbstractEditor;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test helper: starts the JavaFX toolkit, waits for a window, dismisses dialogs. */
public final class FxWindows
{
	/**
	 * Platform.startup throws IllegalStateException when the toolkit already runs; that case is
	 * ignored.
	 */
	public static void start()
	{
		try
		{
			Platform.startup(() -> {});
		}
		catch (IllegalStateException alreadyStarted)
		{
		}
		// Otherwise closing the last window would end the toolkit, and later tests could not show
		// windows again.
		Platform.setImplicitExit(false);
	}

	/** @return the first showing stage matching within 15 s, else null */
	public static Stage await(Predicate<Stage> match) throws InterruptedException
	{
		// 150 polls, 100 ms apart, make the 15 s limit.
		for (int i = 0; i < 150; i++)
		{
			Stage[] found = new Stage[1];
			// The window list is read on the JavaFX thread and copied first, so windows opening or
			// closing do not disturb the stream.
			Checks.run(() -> found[0] = List.copyOf(Window.getWindows()).stream()
					.filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
					.filter(match).findFirst().orElse(null));
			if (found[0] != null)
				return found[0];
			Thread.sleep(100);
		}
		return null;
	}

	/** Waits until the editor's tasks queued so far, and what they posted to the graphics thread, have run. */
	public static void sync(AbstractEditor editor) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// This empty task runs after the editor's earlier tasks. The empty Checks.run that follows
		// lets their posted graphics-thread work finish.
		editor.execute(new BackgroundTask(false, false)
		{
			@Override
			public void run()
			{
				done.countDown();
			}
		});
		done.await();
		Checks.run(() -> {});
	}

	/** Presses the dialog's first button whose text is given (or its first button). */
	public static void press(Stage dialog, String text)
	{
		// Throws if no button matches.
		Checks.run(() -> dialog.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
				.filter(b -> text == null || text.equals(b.getText())).findFirst().orElseThrow().fire());
	}
}
