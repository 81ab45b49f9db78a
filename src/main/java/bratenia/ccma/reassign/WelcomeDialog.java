/*
 * Builds the Simulator's welcome dialog as an info dialog owned by the controller. Its text is the
 * welcome message with a support page address passed in as its one argument.
 */
package bratenia.ccma.reassign;

import bratenia.ccma.core.ui.dialogs.info.InfoDialog;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.utils.Strings2;

/**
 * Welcome dialog for the Simulator.
 */
public final class WelcomeDialog extends InfoDialog
{
    public WelcomeDialog(SimulatorController owner)
    {
        // The last argument is the dialog's fixed key string.
        super(owner,
                Strings2.format(Messages.welcomeDialogMainText$,
                        new Object[]{"https://www.vendor.example/support/nmrsuite/27.0/#?simulator"}),
                null,
                true,
                "simulator.welcome.dialog");
    }
}
