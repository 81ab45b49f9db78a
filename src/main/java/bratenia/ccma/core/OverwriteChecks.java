package bratenia.ccma.core;

import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Asks whether to overwrite files when any of the given paths already exists. It returns true when
 * none exists, or when the answer is not NO_OPTION.
 */
public final class OverwriteChecks {

  public static boolean confirmOverwrite(WindowHolder owner, Path...paths) {
    Checks.checkThread(false);
    boolean do_overwrite = true;
    boolean existing = false;
    if (paths != null) {
      // Stops at the first path that exists. With null or no paths, nothing is asked.
      for (Path p : paths) { if (Files.exists(p)) { existing = true; break; } }
    }
    if (existing) {
      // The plural wording depends on how many paths were passed, not on how many of them exist.
      String msg = Messages.pluralize(Messages.fileutilsOverwriteText$, paths.length > 1);
      String title = Messages.pluralize(Messages.fileutilsOverwriteTitle$, paths.length > 1);
      Object do_overwrite_ret = Dialogs.showConfirmDialog(owner, msg, title, true);
      // Only an explicit NO_OPTION result returns false.
      do_overwrite = (do_overwrite_ret != Dialogs.NO_OPTION);
    }
    return do_overwrite;
  }
}
