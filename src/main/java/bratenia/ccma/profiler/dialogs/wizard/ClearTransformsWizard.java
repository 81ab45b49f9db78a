/*
 * Builds the clear-transforms wizard over a fresh BatchEditConfig. It stores the operation given,
 * fills the model's compounds and clusters from the open document, then adds the setup,
 * affected-profiles and summary pages.
 */
package bratenia.ccma.profiler.dialogs.wizard;

import bratenia.ccma.batch.wizard.AffectedProfilesStep;
import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.batch.wizard.BatchEditSummaryStep;
import bratenia.ccma.batch.wizard.SetupStep;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

/**
 * Batch wizard clearing the transforms of the selected compounds, the selected clusters or the clusters in the
 * selected region.
 */
public class ClearTransformsWizard extends PageHost<BatchEditConfig> {

    public ClearTransformsWizard(BatchContext batch, Operation operation) {
        super(new BatchEditConfig(), "Clear Transforms", false, batch.getWindow());
        getModel().setOperation(operation);
        // The operation picks the selection source: CLEAR_TRANSFORMS_REGION takes the clusters in
        // the selected region, CLEAR_TRANSFORMS_SELECTED_CLUSTERS the selected clusters, and any
        // other operation the selected compounds. The selection is always taken here, since no
        // page lets the user choose compounds.
        WizardSelections.select(batch, getModel(), operation == Operation.CLEAR_TRANSFORMS_REGION ? WizardSelections.Target.REGION
                : operation == Operation.CLEAR_TRANSFORMS_SELECTED_CLUSTERS ? WizardSelections.Target.CLUSTERS : WizardSelections.Target.COMPOUNDS);
        Checks.run(() -> {
            addPage(new SetupStep(batch, this, "Clears the transforms of the chosen compounds in each .cnx file."));
            addPage(new AffectedProfilesStep(this));
            addPage(new BatchEditSummaryStep(this));
        });
    }
}
