package bratenia.ccma.application.desktop.dialogs;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.checks.Checks;

import java.io.File;
import java.nio.file.Path;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Asks for a spectrum file to open: a Profiler document (.cnx) or a JASON spectrum (.jjj, .jjh5).
 */
public final class SpectrumOpenDialog
{
	/**
	 * Shows the file chooser on the graphics thread and waits for the answer.
	 *
	 * @param owner the window the chooser belongs to
	 * @return the chosen file, or {@code null} if none was chosen
	 */
	public Path choose(Window owner)
	{
		// A one-element array because the lambda cannot assign a local variable; it carries the
		// chooser's result out.
		File[] chosen = new File[1];
		Checks.run(() ->
		{
			FileChooser chooser = new FileChooser();
			chooser.setTitle(ProfilerMessages.openSpectrumTitle$);
			chooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(ProfilerMessages.spectrumFilesText$, "*.cnx", "*.jjj", "*.jjh5"),
				new FileChooser.ExtensionFilter(ProfilerMessages.cnxFilesText$, "*.cnx"));
			// Blocks until the chooser closes; the result is null when it is cancelled.
			chosen[0] = chooser.showOpenDialog(owner);
		});
		// A cancel stays null rather than becoming a Path.
		return chosen[0] == null ? null : chosen[0].toPath();
	}
}
