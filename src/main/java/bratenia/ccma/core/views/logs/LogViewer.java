/*
 * Runnable that shows the log text in a read-only, resizable dialog owned by a given window, or by
 * none. If the user picks the save button, it asks for a file and writes that same text to it. The
 * log is read once, so the saved file matches what was shown. A failed write is logged and
 * reported in an error dialog.
 */
package bratenia.ccma.core.views.logs;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;

/**
 * Shows this run's log; its "Save Log" button writes the log to a file the user chooses.
 */
public class LogViewer implements Runnable
{
	private final WindowHolder owner;

	public LogViewer()
	{
		// With no owner, the dialog is not tied to any window.
		this((WindowHolder) null);
	}

	public LogViewer(ContextHolder context)
	{
		this(context.getWindowHolder());
	}

	public LogViewer(WindowHolder owner)
	{
		this.owner = owner;
	}

	/** Shows the log and waits until the viewer is closed. */
	@Override
	public void run()
	{
		Checks.run(() -> {
			String text = Log.getText();
			ButtonType save = new ButtonType(Messages.commonErrUnknownErrSaveLogButtonText$, ButtonData.OTHER);
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(owner);
			dialog.setTitle(Messages.commonErrUnknownErrSaveLogButtonText$);
			dialog.setResizable(true);
			TextArea area = new TextArea(text);
			area.setEditable(false);
			area.setPrefSize(800, 500);
			dialog.getDialogPane().setContent(area);
			dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CLOSE);
			// Closing the dialog any way other than the save button, including the window's close,
			// ends here without writing.
			if (dialog.showAndWait().orElse(null) != save)
				return;
			FileChooser chooser = new FileChooser();
			chooser.setInitialFileName("log.txt");
			// The document folder is only used as the start when it exists as a directory;
			// otherwise the chooser keeps its own start.
			if (Files.isDirectory(AppPaths.getDocumentDirectory()))
				chooser.setInitialDirectory(AppPaths.getDocumentDirectory().toFile());
			File file = chooser.showSaveDialog(owner);
			if (file == null)
				return;
			try
			{
				Files.writeString(file.toPath(), text);
			}
			catch (IOException e)
			{
				Log.error("Could not save the log: ", e);
				Dialogs.show(owner, e.toString(), Messages.commonErrUnknownErrSaveLogButtonText$, Dialogs.ERROR, true);
			}
		});
	}
}
