/*
 * Integrates the application with Windows. It sets the process taskbar app id, installs a DDE
 * command handler and tags single windows with per-application taskbar ids. initialize must run
 * exactly once, and only on Windows. The DDE handler opens the launcher for a blank command line;
 * otherwise it parses the line into open requests and executes them. appNameFor turns an AppType
 * into the id string, and registerWindow applies that id each time the window is shown.
 * isTaskbarSupported and registerWindow throw on other platforms instead of returning quietly.
 */
package bratenia.ccma.application.os;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.OpenRequest;
import bratenia.ccma.application.modules.launch.LauncherRequest;
import bratenia.ccma.application.modules.parsing.OpenArgsParser;
import bratenia.ccma.application.os.windows.DDE;
import bratenia.utils.PlatformDetector;
import bratenia.utils.Strings2;
import bratenia.utils.jna.win.TaskbarSupport;
import bratenia.utils.logging.Log;
import bratenia.utils.checks.Checks;

import java.util.List;

import javafx.event.EventHandler;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class WindowsUtils {
  /**
   * Never reset, so a second initialize call throws even after DDE has been stopped.
   */
  private static boolean initialized = false;

  public static void initialize() {
    // Throws on any other platform, before any state changes.
    if (!PlatformDetector.isWindows()) { throw new IllegalStateException(); }
    if (initialized) { throw new IllegalStateException("WindowsUtis has already been initialized!"); }

    // The process-wide id is the base id that appNameFor returns for null, PREFMAN and LAUNCHER.
    if (isTaskbarSupported()) {
      TaskbarSupport.setAppId("Bratenia.NMRSuite");
    }

    DDE.setCommandHandler(commandline -> {
      Log.log("[winDDE commandline: '" + commandline + "']");
      // A blank command line runs a LauncherRequest instead of being parsed.
      if (Strings2.isBlank(commandline)) {
        new LauncherRequest().execute();
      }
      else {
        // A null result means the line could not be parsed; it is logged and nothing runs. An
        // empty list runs nothing.
        List<OpenRequest> docs = OpenArgsParser.parse(commandline);
        if (null == docs)
          { Log.log("WARNING: couldn't parse winDDE args: " + commandline); }
        else
          { for (OpenRequest doc : docs) { doc.execute(); } }
      }
    });
    initialized = true;
  }

  public static void setDdeEnabled(boolean enabled) {
    DDE.setEnabled(enabled);
  }

  public static void stopDde() {
    DDE.stop();
  }

  /**
   * A null app, PREFMAN, LAUNCHER and any other unlisted type all get the base id. Worked example:
   * REFEDITOR is first remapped to LIBMAN, giving "libman", then "Libman", and so the id is
   * "Bratenia.NMRSuite.Libman".
   */
  public static String appNameFor(AppType app) {
    String cmd = "Bratenia.NMRSuite";
    if (app != null) {
      switch (app)
      {
      case PROFILER: case CUSTOMIZER: case SIMULATOR:
      case LIBMAN: case REFEDITOR: case AUTOFITRESEDITOR:
      case PROCESSOR:
        // REFEDITOR shares LIBMAN's id and AUTOFITRESEDITOR shares PROFILER's id, so their windows
        // group under the same taskbar entry.
        app = (app == AppType.REFEDITOR) ? AppType.LIBMAN : app;
        app = (app == AppType.AUTOFITRESEDITOR) ? AppType.PROFILER : app;
        String name = app.name().toLowerCase();
        // Upper-cases the first letter and keeps the rest lower-case, so PROCESSOR gives
        // ".Processor".
        String cmdSuffix = "." + name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
        cmd = "Bratenia.NMRSuite" + cmdSuffix;
        break;
      case PREFMAN: case LAUNCHER: default:
        cmd = "Bratenia.NMRSuite";
      }
    }
    return cmd;
  }

  public static boolean isTaskbarSupported() {
    if (!PlatformDetector.isWindows()) {
      throw new IllegalStateException("should only be called on Windows!");
    }
    return (TaskbarSupport.isSupported());
  }

  /**
   * A null window throws IllegalArgumentException. The id is computed once, at registration time.
   */
  public static void registerWindow(AppType app, Window window) {
    if (null == window) { throw new IllegalArgumentException(); }
    if (!isTaskbarSupported()) {
      throw new IllegalStateException("should only be called on Win 7+!");
    }
    String cmdName = appNameFor(app);

    // the app id is applied each time the window is shown; hiding clears it and removes both handlers
    EventHandler<WindowEvent> shownHandler = e -> Checks.runLater(() -> TaskbarSupport.setWindowAppId(window, cmdName));

    // An anonymous class is used here rather than a lambda so that `this` refers to the handler
    // itself, which lets it remove itself below.
    EventHandler<WindowEvent> hidingHandler = new EventHandler<WindowEvent>() {
      @Override
      public void handle(WindowEvent e) {
        onHiding(e);
      }
      public void onHiding(WindowEvent e) {
        // Once the window has hidden, showing it again does not restore the id unless
        // registerWindow is called again.
        TaskbarSupport.setWindowAppId(window, null);
        window.removeEventHandler(WindowEvent.WINDOW_SHOWN, shownHandler);
        window.removeEventHandler(WindowEvent.WINDOW_HIDING, this);
      }
    };

    window.addEventHandler(WindowEvent.WINDOW_SHOWN, shownHandler);
    window.addEventHandler(WindowEvent.WINDOW_HIDING, hidingHandler);
  }
}
