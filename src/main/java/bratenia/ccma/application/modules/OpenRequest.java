package bratenia.ccma.application.modules;

import bratenia.ccma.application.AppType;
import bratenia.utils.checks.Checks;

import java.nio.file.Path;

/**
 * A request to open a program, with a file for it to open or null.
 */
public record OpenRequest(AppType app, Path file)
{
	/** Opens the program on the graphics thread. */
	public void execute()
	{
		// Checks.run moves the open onto the graphics thread, which ModuleManager.open requires.
		Checks.run(() -> ModuleManager.getInstance().open(app, file));
	}
}
