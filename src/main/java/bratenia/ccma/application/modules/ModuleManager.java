/*
 * Opens the suite's programs and keeps a list of their open windows. open builds a program's
 * controller on the graphics thread, registers its window through track, then hands it the start
 * file. track tells AppTypeRegistry listeners of the opening, and a WINDOW_HIDDEN handler removes
 * the entry and tells them of the closing. getModules filters that list, which Main and
 * AppTypeRegistry use to decide whether anything is still running.
 */
package bratenia.ccma.application.modules;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.desktop.AppTypeRegistry;
import bratenia.ccma.application.VersionInfo;
import bratenia.ccma.application.documents.sources.FileDocumentSource;
import bratenia.ccma.application.files.types.RefCardFile;
import bratenia.ccma.application.launch.input.DocumentLaunchInput;
import bratenia.ccma.application.os.WindowsUtils;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.refeditor.RefEditor;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.utils.PlatformDetector;
import bratenia.utils.Strings2;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.ChoiceDialog;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Opens the programs and keeps track of their open windows.
 */
public final class ModuleManager
{
	/** The programs the launcher offers, in its order. */
	private static final List<AppType> PROGRAMS = List.of(AppType.REFEDITOR, AppType.AUTOFITRESEDITOR, AppType.PROFILER,
			AppType.PROCESSOR, AppType.SIMULATOR);

	private static final ModuleManager INSTANCE = new ModuleManager();

	/**
	 * A copy-on-write list, so getModules can stream it while a hidden window's handler removes
	 * its entry.
	 */
	private final List<ModuleWindow> modules = new CopyOnWriteArrayList<>();

	private ModuleManager()
	{
	}

	public static ModuleManager getInstance()
	{
		return INSTANCE;
	}

	/** @return the open windows of a program, or of all programs for null */
	public List<ModuleWindow> getModules(AppType app)
	{
		// Returns a new list on each call; a null app matches every program.
		return modules.stream().filter(m -> app == null || m.getInfo() == app).collect(Collectors.toList());
	}

	/** Opens a program with a file to open, or null; call on the graphics thread. */
	public void open(AppType app, Path file)
	{
		Checks.checkThread(true);
		switch (app)
		{
		case REFEDITOR:
			// Each program's window is tracked before its start file is opened, so it already
			// counts as open while the file loads.
			RefEditor refEditor = new RefEditor();
			track(app, refEditor.getWindow());
			refEditor.openInitialFile(file == null ? null : new RefCardFile(file));
			break;
		case AUTOFITRESEDITOR:
			AutofitResEditor resEditor = new AutofitResEditor();
			track(app, resEditor.getWindow());
			resEditor.openInitialFile(file == null ? null : new FileDocumentSource(file));
			break;
		case SIMULATOR:
			SimulatorController simulator = new SimulatorController();
			track(app, simulator.getWindow());
			simulator.open(file == null ? null : new DocumentLaunchInput(file));
			break;
		case PROCESSOR:
			ProcessorContext processor = new ProcessorContext();
			track(app, processor.getWindowHolder());
			processor.openDocument(file);
			break;
		case PROFILER:
			BatchContext profiler = new BatchContext();
			track(app, profiler.getWindow());
			profiler.openDocument(file);
			break;
		case LAUNCHER:
			// The launcher's own window is never tracked. Titles follow PROGRAMS order with the
			// first preselected, and the chosen title maps back by index: "Profiler" is index 2,
			// giving PROFILER, which opens with no file. Cancelling opens nothing.
			List<String> titles = PROGRAMS.stream().map(AppType::getTitle).collect(Collectors.toList());
			ChoiceDialog<String> chooser = new ChoiceDialog<>(titles.get(0), titles);
			chooser.setTitle(VersionInfo.getProductName());
			chooser.setHeaderText(null);
			chooser.setContentText(ModuleMessages.launcherText$);
			chooser.showAndWait().ifPresent(title -> open(PROGRAMS.get(titles.indexOf(title)), null));
			break;
		default:
			// Reached for LIBMAN, CUSTOMIZER and PREFMAN, which have no case above.
			Dialogs.show(null, Strings2.format(ModuleMessages.moduleUnavailableText$, app.getTitle()),
					ModuleMessages.moduleUnavailableTitle$, Dialogs.ERROR, true);
		}
	}

	/** Ends the run. */
	public void shutdown()
	{
		// The log is flushed before the toolkit exits.
		Log.flush();
		Platform.exit();
	}

	private void track(AppType app, Window window)
	{
		ModuleWindow module = new ModuleWindow(app, window);
		modules.add(module);
		if (PlatformDetector.isWindows() && WindowsUtils.isTaskbarSupported())
			WindowsUtils.registerWindow(app, window);
		AppTypeRegistry.getInstance().fire(app, true);
		// Untracking on WINDOW_HIDDEN rather than on the close request keeps a window listed when
		// its program stops the close, for example when the user cancels a save prompt.
		window.addEventHandler(WindowEvent.WINDOW_HIDDEN, e ->
		{
			modules.remove(module);
			AppTypeRegistry.getInstance().fire(app, false);
		});
	}
}
