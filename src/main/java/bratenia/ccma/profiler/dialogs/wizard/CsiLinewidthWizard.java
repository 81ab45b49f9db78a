/*
 * Builds the CSI line width wizard over a fresh BatchEditConfig set to CSILW_FROM_CLUSTER, with
 * only a setup page and a summary page.
 */
package bratenia.ccma.profiler.dialogs.wizard;

import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.batch.wizard.BatchEditSummaryStep;
import bratenia.ccma.batch.wizard.SetupStep;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

/**
 * Batch wizard setting the CSI line width of each .cnx file from a fit of the selected cluster.
 */
public class CsiLinewidthWizard extends PageHost<BatchEditConfig> {

    public CsiLinewidthWizard(BatchContext batch) {
        super(new BatchEditConfig(), "CSI Line Width from Cluster Fit", false, batch.getWindow());
        getModel().setOperation(Operation.CSILW_FROM_CLUSTER);
        // The clusters always come from the document's selected clusters, and the selected
        // compounds fill the model's compounds. No page lets the user choose compounds or
        // profiles.
        WizardSelections.select(batch, getModel(), WizardSelections.Target.CLUSTERS);
        Checks.run(() -> {
            addPage(new SetupStep(batch, this, "Fits the selected cluster in each .cnx file and sets the CSI line width from it."));
            addPage(new BatchEditSummaryStep(this));
        });
    }
}
