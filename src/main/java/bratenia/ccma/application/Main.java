/*
 * Starts the suite by bringing up the JavaFX toolkit, loading the CSI registry and installing the
 * error handler and platform hooks. It then opens the launcher or the program the arguments name.
 * Finally it either quits, when no program window is open, or lets the run end with the last
 * window.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.modules.ModuleManager;
import bratenia.ccma.application.modules.ModuleMessages;
import bratenia.ccma.application.modules.OpenRequest;
import bratenia.ccma.application.modules.launch.LauncherRequest;
import bratenia.ccma.application.modules.parsing.OpenArgsParser;
import bratenia.ccma.application.os.MacUtils;
import bratenia.ccma.application.os.WindowsUtils;
import bratenia.ccma.core.UncaughtErrorHandler;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.utils.PlatformDetector;
import bratenia.utils.Strings2;
import bratenia.utils.checks.Checks;

import java.awt.Desktop;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;

/**
 * The suite's start: {@code <program> [file]} opens a program (refeditor, autofitreseditor,
 * profiler, processor, simulator), no arguments open the launcher. The run ends when the last
 * program window closes. On macOS and Windows, files the desktop hands over open in their program too.
 */
public final class Main
{
	private Main()
	{
	}

	public static void main(String[] args)
	{
		JavaFX.initialize();
		CsiRegistry.reload();
		UncaughtErrorHandler handler = new UncaughtErrorHandler();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		boolean mac = PlatformDetector.isMac();
		if (mac)
		{
			MacUtils.installQuitHandler();
			Desktop.getDesktop().setOpenFileHandler(e -> MacUtils.openFiles(e.getFiles().stream().map(File::toPath).collect(Collectors.toList())));
		}
		else if (PlatformDetector.isWindows())
		{
			WindowsUtils.initialize();
			WindowsUtils.setDdeEnabled(true);
		}
		try
		{
			if (mac)
				MacUtils.finishPending(false);
			// The launcher opens only when there are no arguments and, on macOS, no files were
			// handed over by the desktop at start.
			if (args.length == 0 && !(mac && MacUtils.hasOpenedFiles()))
				new LauncherRequest().execute();
			else if (args.length > 0)
			{
				// Each argument is wrapped in quotes so the parser keeps it as one token even with
				// spaces: the args processor and my spec.jjj become "processor" "my spec.jjj".
				String line = "\"" + String.join("\" \"", args) + "\"";
				List<OpenRequest> requests = OpenArgsParser.parse(line);
				// Null means no program was named or there were more than two arguments; the usage
				// dialog then quotes the arguments back.
				if (requests == null)
					Dialogs.show(null, Strings2.format(ModuleMessages.usageText$, String.join(" ", args)),
							ModuleMessages.usageTitle$, Dialogs.ERROR, true);
				else
					requests.forEach(OpenRequest::execute);
			}
		}
		catch (RuntimeException e)
		{
			handler.uncaughtException(Thread.currentThread(), e);
		}
		Checks.run(() -> {
			// With no window open, for example after the launcher was cancelled or the usage
			// dialog shown, the run ends here; otherwise it ends with the last window, except on
			// macOS, where implicit exit stays off.
			if (ModuleManager.getInstance().getModules(null).isEmpty())
				ModuleManager.getInstance().shutdown();
			else
				Platform.setImplicitExit(!mac);
		});
	}
}
