/*
 * Collects file-open requests and runs them, and installs a quit handler that closes every module
 * window and shuts down the module manager. Until finishPending runs, openFiles only queues paths
 * in pendingFiles. After that, each call parses its paths into open requests and executes them at
 * once. Once beginQuit has set quitting, openFiles ignores all later requests. filesOpened records
 * whether any request was executed, and hasOpenedFiles reports it.
 */
package bratenia.ccma.application.os;

import bratenia.ccma.application.modules.ModuleManager;
import bratenia.ccma.application.modules.OpenRequest;
import bratenia.ccma.application.modules.parsing.OpenArgsParser;
import bratenia.utils.PlatformDetector;
import bratenia.utils.logging.Log;
import bratenia.utils.checks.Checks;

import com.google.common.base.Joiner;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public final class MacUtils {
  /**
   * Set only by beginQuit and never cleared.
   */
  private static boolean quitting;
  /**
   * Becomes true only after a non-empty list of parsed requests has been executed.
   */
  private static boolean filesOpened = false;
  // files requested before finishPending() runs; null afterwards
  private static List<Path> pendingFiles = new ArrayList<>();

  /**
   * Throws so that the class cannot be instantiated, not even through reflection.
   */
  private MacUtils() { throw new UnsupportedOperationException(); }

  public static void installQuitHandler() {
    assert(PlatformDetector.isMac());
    QuitHandler handler = new QuitHandler() {
      @Override
      public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
        // Passes null to getModules, and every window in the returned collection is closed before
        // the quit is answered.
        Checks.run(() -> ModuleManager.getInstance().getModules(null).forEach(w -> w.close()));
        // The OS quit is cancelled, so the process is not ended by the system; it is ended by the
        // module manager's shutdown on the next line.
        response.cancelQuit();
        ModuleManager.getInstance().shutdown();
      }
    };

    Desktop desktop = Desktop.getDesktop();
    if (desktop.isSupported(Desktop.Action.APP_SUDDEN_TERMINATION)) {
      desktop.disableSuddenTermination();
    }
    // Without this, the JavaFX runtime would exit on its own once the last window closed, before
    // the module manager's shutdown had run.
    Platform.setImplicitExit(false);
    desktop.setQuitHandler(handler);
  }

  public static void finishPending(boolean cancel) {
    Checks.run(() -> {
      // The queue is copied before the field is nulled, so the openFiles call below goes down the
      // direct path rather than adding the paths back into the queue.
      List<Path> paths = new ArrayList<>(pendingFiles);
      pendingFiles = null;
      // With cancel true, every queued path is discarded and nothing is opened.
      if (!cancel) { openFiles(paths); }
    });
  }

  public static void beginQuit() {
    quitting = true;
  }

  public static boolean hasOpenedFiles() {
    assert(PlatformDetector.isMac());
    return filesOpened;
  }

  public static void openFiles(List<Path> files) {
    // After beginQuit, requests are dropped, and queued ones are dropped too.
    if (quitting) { return; }
    // Before finishPending, paths are only collected; duplicates are kept in the order they
    // arrived.
    if (null != pendingFiles) {
      pendingFiles.addAll(files);
    }
    else {
      List<OpenRequest> docs = OpenArgsParser.parse(files);
      String pathStr = Joiner.on(' ').join(files);

      // A null result means the paths could not be parsed. An empty list logs nothing and leaves
      // filesOpened unchanged.
      if (null == docs) {
        Log.log("WARNING: macutils couldn't openFiles: " + pathStr);
      }
      else if (!docs.isEmpty()) {
        Log.log("[macutils open files: '" + pathStr + "']");
        for (OpenRequest doc : docs) { doc.execute(); }
        filesOpened = true;
      }
    }
  }
}
