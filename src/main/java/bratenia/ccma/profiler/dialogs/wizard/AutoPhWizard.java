/*
 * Builds a page-based wizard over a fresh BatchEditConfig for the automatic pH operation given.
 * The operation is stored in the model. When the operation names a selection, the compound or
 * cluster choice is copied from the open document. The pages are then added in the order the user
 * steps through them.
 */
package bratenia.ccma.profiler.dialogs.wizard;

import bratenia.ccma.batch.wizard.AffectedProfilesStep;
import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.batch.wizard.BatchEditSummaryStep;
import bratenia.ccma.batch.wizard.CompoundSourcePage;
import bratenia.ccma.batch.wizard.SetupStep;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

/**
 * Batch wizard estimating the sample pH of each .cnx file from the pH-dependent compounds (all chosen, the selected
 * compounds or the selected clusters).
 */
public class AutoPhWizard extends PageHost<BatchEditConfig> {

    public AutoPhWizard(BatchContext batch, Operation operation, SortedSet<Integer> selectedProfiles) {
        super(new BatchEditConfig(), "Automatic pH Determination", false, batch.getWindow());
        getModel().setOperation(operation);
        // The plain AUTOMATIC_PH operation preselects nothing, and its compounds come from the
        // CompoundSourcePage added below. Any other operation takes the selected clusters when it
        // is AUTOMATIC_PH_SELECTED_CLUSTERS, and the selected compounds otherwise.
        if (operation != Operation.AUTOMATIC_PH) {
            WizardSelections.select(batch, getModel(), operation == Operation.AUTOMATIC_PH_SELECTED_CLUSTERS ? WizardSelections.Target.CLUSTERS
                    : WizardSelections.Target.COMPOUNDS);
        }
        Checks.run(() -> {
            addPage(new SetupStep(batch, this, "Determines the pH of each .cnx file from its pH-dependent compounds."));
            if (operation == Operation.AUTOMATIC_PH) {
                addPage(new CompoundSourcePage(batch, this, selectedProfiles));
            }
            addPage(new AffectedProfilesStep(this));
            addPage(new BatchEditSummaryStep(this));
        });
    }
}
