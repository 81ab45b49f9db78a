package bratenia.ccma.core;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.ModuleManager;
import bratenia.ccma.application.modules.ModuleWindow;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.utils.Equality;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.checks.Checks;
import bratenia.utils.threading.NamedThread;

import java.util.Date;

import proguard.annotation.Keep;

/**
 * Handles uncaught throwables. Each one is logged with a running sequence number and the thread
 * name, and at most one error dialog is shown at a time. uncaughtException and handle store the
 * throwable and thread name in fields and then call run. On the graphics thread, run starts a new
 * named thread to do the reporting, and elsewhere it reports on the calling thread. Every instance
 * shares errorCount and handlingError, guarded by the class lock. While one dialog is open, later
 * errors are still logged but get no dialog. handleUncaught builds an instance with no owner and
 * runs the same path.
 */
public class UncaughtErrorHandler extends BackgroundTask implements Thread.UncaughtExceptionHandler  {

  //BEGIN private interface
  private Object owner;
  /**
   * Stored before run is called. The reporting thread reads these fields, not copies of them.
   */
  private Throwable uncaught;
  private String threadName;
  /**
   * Shared across all instances and incremented under the class lock, so each logged error gets a
   * distinct number, starting at 0.
   */
  private static long errorCount = 0;

  /**
   * True while a dialog is showing. Errors raised during that time are only logged.
   */
  private static boolean handlingError = false;
  //END private interface

  public UncaughtErrorHandler() { this((Object) null); }
  public UncaughtErrorHandler(ContextHolder owner) { this((Object) owner); }
  public UncaughtErrorHandler(WindowHolder owner) { this((Object) owner); }
  private UncaughtErrorHandler(Object owner) {
    super(false, false);
    this.owner = owner;
    uncaught = null;
    threadName = null;
  }

  public void setUncaught(Throwable t) { this.uncaught = t; }
  public void setThreadName(String threadName) { this.threadName = threadName; }

  ////////////////////////////////////////////////////////////////////////////
  //BEGIN UncaughtErrorHandling
  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // A null thread leaves any earlier thread name in place.
    if (null != t) { setThreadName(t.getName()); }
    setUncaught(e);
    run();
  }

  @Keep
  public void handle(Throwable t) {
    Checks.checkThread(true);
    uncaughtException(Thread.currentThread(), t);
  }
  //END UncaughtErrorHandling

  ////////////////////////////////////////////////////////////////////////////
  //BEGIN BackgroundTask interface
  @Override
  public void run() {
    // Reporting is moved off the graphics thread, because ErrorDialogs only logs when called there
    // and would show no dialog.
    if (Checks.isGraphicsThread()) {
      new NamedThread("StandardErrorHandlingThread") {

      @Override
      public void run() {
        // Failures while reporting are logged and not rethrown, so the handler itself raises
        // nothing.
        try {
          reportError(owner, uncaught, threadName);
        }
        catch (Throwable ex) {
          Log.error("Error while handling Error: ", ex);
        }
      }
    }.start();
    } else {
      try {
        reportError(owner, uncaught, threadName);
      }
      catch (Throwable ex) {
        Log.error("Error while handling Error: ", ex);
      }
    }
  }
  //END BackgroundTask interface

  ////////////////////////////////////////////////////////////////////////////
  //BEGIN private helper METHODS
  private void reportError(Object owner, Throwable uncaught, String threadName) {
    Checks.checkThread(false);

    // isReportable accepts every throwable, null included, so this never returns early.
    if (!isReportable(uncaught)) { return; }
    // Logging happens before the busy check, so every error is logged even when its dialog is
    // suppressed.
    logError(uncaught, threadName);
    boolean reportError = false;
    // Test and set happen under one lock, so when several threads fail at once exactly one of them
    // shows the dialog.
    synchronized (UncaughtErrorHandler.class) {
      if (!handlingError) {
        reportError = true;
        handlingError = true;
      }
    }
    if (reportError) {
      if (owner instanceof ContextHolder) { ErrorDialogs.showError((ContextHolder)owner); }
      else if (owner instanceof WindowHolder) { ErrorDialogs.showError((WindowHolder)owner); }
      else { ErrorDialogs.showError(); }
      // Cleared after the dialog call returns, so the next error can show a dialog again.
      synchronized (UncaughtErrorHandler.class) {
        handlingError = false;
      }
    }
  }

  private void logError(Throwable uncaught, String threadName) {
    long thisError;
    // Post-increment, so the first error is logged as 0.
    synchronized (UncaughtErrorHandler.class)
    { thisError = errorCount++; }

    // Out-of-memory errors also log the time, the memory state and the names of all open modules.
    if (uncaught instanceof OutOfMemoryError) {
      if (threadName == null) { Log.log("OUTOFMEMORY ERROR OCCURRED (" + thisError + "):"); }
      else { Log.log("OUTOFMEMORY ERROR on thread '" + threadName + "' (" + thisError + "):"); }
  
      Log.log("Time of Error: " + new Date());
      Log.log(Equality.describeMemory());
  
      // Log Open Modules
      String modulesList = "Open Modules: ";
      ModuleManager manager = ModuleManager.getInstance();
      for (AppType app : AppType.values()) {
        for (ModuleWindow module : manager.getModules(app)) {
          modulesList += module.getInfo().getName() + ", ";
        }
      }
  
      // Strips the trailing ", ". With no modules open, it cuts "Open Modules: " down to "Open
      // Modules".
      Log.log(modulesList.substring(0, modulesList.length() - 2));
      Log.log(uncaught);
    }
    else if (uncaught == null) {
      // With no throwable, only a header line is logged.
      if (threadName == null) { Log.log("UNEXPECTED ERROR OCCURRED (no additional information available) (" + thisError + ")"); }
      else { Log.log("UNEXPECTED ERROR on thread '" + threadName + "' (no Throwable available) (" + thisError + ")"); }
    }
    else {
      if (threadName == null) { Log.log("UNEXPECTED ERROR OCCURRED (" + thisError + "):"); }
      else { Log.log("UNEXPECTED ERROR on thread '" + threadName + "' (" + thisError + "):"); }
      Log.log(uncaught);
    }
  }

  public static void handleUncaught(Throwable t, Thread curr_thread)
  {
    // With no owner, the dialog is shown without an owner window.
    UncaughtErrorHandler handler = new UncaughtErrorHandler((Object)null);
    if (curr_thread != null)
    { handler.setThreadName(curr_thread.getName()); }
    handler.setUncaught(t);
    handler.run();
  }


  private static boolean isReportable(Throwable t) {
    return true;
  }
  //END private helper METHODS
}
