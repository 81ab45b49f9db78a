package bratenia.ccma.core;

import bratenia.ccma.actions.ActionMessages;
import bratenia.ccma.application.AppType;
import bratenia.ccma.application.VersionInfo;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.data.license.LicenseFeature;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;

/**
 * Shows an information dialog saying that a feature is unavailable. Activation status decides
 * whether the evaluation or the licensed wording is used, and is passed as the pluralize selector
 * for both the text and the title. Some features replace the generic message, and others extend
 * it.
 */
public final class FeatureDialogs {

  public static final void showUnlicensedFeature(WindowHolder owner) {
    // A null feature keeps the generic unlicensed message.
    showRestrictedFeature(owner, null);
  }

  public static final void showRestrictedFeature(WindowHolder owner, LicenseFeature feat) {
    // True when the product is not activated. It selects the evaluation variants of the text and
    // the title.
    final boolean isEval = !Activation.getInstance().isActivated();
    String featureText = Messages.pluralize(Messages.unlicensedFeatureDialogText$, isEval);
    String msg = Messages.printf(featureText, VersionInfo.getProductName(), "https://www.vendor.example/products");

    if (null != feat) {
      switch (feat) {
      case PROFILER_RESTRICTED_FITTING:
        final int fittingNumber = 3;
        if (isEval) {
          // In the evaluation template, the product name comes before the fitting count of 3.
          msg = Messages.printf(Messages.pluralize(Messages.evalFittingFeatureDialogText$, isEval), VersionInfo.getProductName(), fittingNumber, "https://www.vendor.example/products");
        } else {
          // The licensed template takes the same values in the other order: the count first, then
          // the product name.
          msg = Messages.printf(Messages.pluralize(Messages.evalFittingFeatureDialogText$, isEval), fittingNumber, VersionInfo.getProductName(), "https://www.vendor.example/products");
        } // if..else isEval
        break;
      case PROCESSOR_SAVE:
        // Appends an extra sentence that names the profiler and its send-to-profiler action to the
        // generic message.
        msg += Messages.printf(Messages.processorSaveFeatureAddlDialogText$, AppType.PROFILER.getTitle(), Messages.printf(ActionMessages.sendToProfilerActionName$, AppType.PROFILER.getTitle()));
        break;
      // Any other feature shows the generic message unchanged.
      default:
        break;
      }
    } // if null != feat

    String title = Messages.pluralize(Messages.unlicensedFeatureDialogTitle$, isEval);
    Dialogs.show(owner, msg, title, Dialogs.INFO, true);
  }
}
