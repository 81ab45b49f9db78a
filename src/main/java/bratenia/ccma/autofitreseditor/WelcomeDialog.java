package bratenia.ccma.autofitreseditor;

import bratenia.ccma.common.ui.dialogs.message.MessageDialog;
import bratenia.utils.Strings2;

/**
 * Welcome dialog for the restraints editor.
 */
public final class WelcomeDialog extends MessageDialog
{
    public WelcomeDialog(final AutofitResEditor owner)
    {
        super(
            owner,
            Strings2.format(
                ResEditorMessages.welcomeDialogMainText$,
                new Object[]{"https://www.vendor.example/support/nmrsuite/27.0/#?profiler.advancedFunctionalities"}
            ),
            null,
            true,
            "autofitreseditor.welcome.dialog"
        );
    }
}
