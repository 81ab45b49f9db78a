/*
 * Info dialog shown at start-up whose text is the welcome message with one argument filled in by
 * Strings2.format, passed together with the key refeditor.welcome.dialog.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.core.ui.dialogs.info.InfoDialog;
import bratenia.utils.Strings2;

public final class WelcomeDialog extends InfoDialog
{
    public WelcomeDialog(RefEditor refEditor)
    {
        super(refEditor,
                Strings2.format(Messages.welcomeDialogMainText$,
                        new Object[]{"https://www.nmr-vendor.example/support/nmrsuite/27.0/#?libman.refeditor"}),
                null,
                true,
                "refeditor.welcome.dialog");
    }
}
