/*
 * Shows the editor's welcome text, with a support page reference formatted into it, as an info
 * dialog owned by the editor.
 */
package bratenia.ccma.autofitreseditor;

import bratenia.ccma.core.ui.dialogs.info.InfoDialog;
import bratenia.utils.Strings2;

/**
 * Welcome dialog for the restraints editor.
 */
public final class WelcomeDialog extends InfoDialog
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
