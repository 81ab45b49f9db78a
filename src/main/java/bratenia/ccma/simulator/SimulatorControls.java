/*
 * Builds the Simulator's two application actions, both acting on the controller's window, and
 * disables them on release.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.common.framework.actions.ActionSupport;
import bratenia.ccma.common.framework.commands.CommandSupport;
import bratenia.ccma.common.framework.dialogs.DialogSupport;
import bratenia.ccma.common.framework.display.DisplaySupport;
import bratenia.ccma.common.framework.layout.LayoutSupport;
import bratenia.ccma.common.framework.output.OutputSupport;
import bratenia.ccma.common.framework.views.ViewSupport;
import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.common.ui.action.core.AppActionBuilder;

/**
 * The Simulator's actions: bring its window to the front, and exit (close the window).
 */
public final class SimulatorControls
        implements ViewSupport, DisplaySupport, ActionSupport, LayoutSupport, CommandSupport, DialogSupport, OutputSupport
{
    public final AppAction activateAction;
    public final AppAction exitAction;

    public SimulatorControls(SimulatorController controller)
    {
        activateAction = AppActionBuilder.create().name(Messages.activateActionName$)
                .onAction(event -> {
                    // show makes a hidden window visible again, and toFront then raises it above
                    // other windows.
                    controller.getWindow().show();
                    controller.getWindow().toFront();
                }).build();
        // Closing hides the window, and SimulatorWindow's hidden handler then shuts the Simulator
        // down. This action, also fired by the File menu's Exit item, therefore ends the whole
        // Simulator.
        exitAction = AppActionBuilder.create().name(Messages.exitActionName$)
                .onAction(event -> controller.getWindow().close()).build();
    }

    public void release()
    {
        activateAction.setEnabled(false);
        exitAction.setEnabled(false);
    }
}
