/*
 * Shows dialogs for unexpected errors, using a message built from a template filled with the
 * caller's text and the version text. The dialog can offer to open the log viewer. Every public
 * overload passes its owner on as a plain Object to showErrorImpl. toDialogOwner then turns that
 * owner into the WindowHolder that owns the dialog. The dialog must be requested off the graphics
 * thread; there, the error is only logged. After the dialog, the owner's type also decides which
 * LogViewer constructor is used.
 */
package bratenia.ccma.core;

import bratenia.ccma.application.JavaFX;
import bratenia.ccma.application.VersionInfo;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.views.logs.LogViewer;
import bratenia.utils.logging.Log;
import bratenia.utils.checks.Checks;

import javafx.scene.image.Image;

/**
 * Class to handle unexpected errors
 */
public class ErrorDialogs {
  static { if (!JavaFX.isInitialized()) { JavaFX.initialize(); } }

  /**
   * Public helper methods to show error dialog
   */
  public static void showError(WindowHolder owner) { showErrorFor(owner); }
  /**
   * The no-argument and owner-only variants use the generic unknown-error text and title, and
   * always offer to save the log.
   */
  public static void showError(ContextHolder owner) { showErrorFor(owner); }
  public static void showError() { showErrorFor(null); }
  /**
   * offerSaveLog picks the error icon with Save Log and Cancel buttons, or the warning icon with
   * Cancel alone.
   */
  public static void showErrorDialog(WindowHolder owner, String message, String caption, boolean offerSaveLog) { showErrorImpl(owner, message, caption, offerSaveLog); }
  public static void showErrorDialog(ContextHolder owner, String message, String caption, boolean offerSaveLog) { showErrorImpl(owner, message, caption, offerSaveLog); }
  public static void showErrorDialog(String message, String caption, boolean offerSaveLog) { showErrorImpl(null, message, caption, offerSaveLog); }

  ////////////////////////////////////////////////////////////////////////////
  //private helpers
  private static void showErrorFor(Object owner) {
    showErrorImpl(owner, Messages.commonErrUnknownErrText$, Messages.commonErrUnknownErrTitle$, true);
  }

  private static void showErrorImpl(Object owner, String message, String caption, boolean offerSaveLog) {
    // A null caption becomes empty and any other caption is trimmed. A null message becomes empty
    // but is not trimmed.
    caption = (caption == null) ? "" : caption.trim();
    message = (message == null) ? "" : message;

    final String errMessage = Messages.printf(Messages.commonErrUnexpectedErrorText$, message, VersionInfo.getVersionText(), VersionInfo.getVersionText()).trim();

    boolean viewLogs = false;
    // On the graphics thread no dialog is shown and viewLogs stays false, so the log viewer is
    // never opened from here.
    if (Checks.isGraphicsThread()) {
      //this method must NEVER be called from the GraphicsThread!
      Log.log("ERROR HANDLING ERROR!! : this method should NEVER be called on the GraphicsThread!");
      Log.error();
    }
    else {
      String saveLog = Messages.commonErrUnknownErrSaveLogButtonText$;
      String cancel = Messages.commonErrUnknownErrCancelButtonText$;
      Image icon = (offerSaveLog) ? Dialogs.ERROR : Dialogs.WARNING;

      WindowHolder errDialogOwner = toDialogOwner(owner);
      Object ret = offerSaveLog
        ? Dialogs.showOptionDialog(errDialogOwner, errMessage, caption, icon, false, saveLog, cancel)
        : Dialogs.showOptionDialog(errDialogOwner, errMessage, caption, icon, false, cancel);
      // Compared by reference with the saveLog string, so only that exact option object counts as
      // choosing to view the logs.
      viewLogs = ret == saveLog;
    }
    if (viewLogs) {
      Checks.checkThread(false);
      LogViewer viewer;
      // The viewer gets the same kind of owner as the dialog. A null owner or an owner of any
      // other type uses the no-argument viewer.
      if (owner instanceof WindowHolder) { viewer = new LogViewer((WindowHolder)owner); }
      else if (owner instanceof ContextHolder) { viewer = new LogViewer((ContextHolder)owner); }
      else { viewer = new LogViewer(); }
      viewer.run();
    }
  }

  //private helper - resolve the window that owns the dialog
  private static WindowHolder toDialogOwner(Object o) {
    WindowHolder owner = null;
    if (o != null) {
      // ContextHolder is checked first and is resolved through its window holder. A null owner or
      // an owner of an unknown type yields null, and the dialog is then shown with no owner
      // window.
      if (o instanceof ContextHolder) {
        owner = ((ContextHolder)o).getWindowHolder();
      }
      else if (o instanceof WindowHolder) {
        owner = (WindowHolder)o;
      }
    }
    return owner;
  }
}
