/*
 * Builds the general batch edit wizard: a page host over a fresh BatchEditConfig. Its seven pages,
 * added in display order, all share that one model, and the operation is preset before any page is
 * added.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.Messages;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

public final class BatchEditWizard extends PageHost<BatchEditConfig> {
    /**
     * Main parametrized constructor.
     *  
     * @param context The batch context being used.
     * @param msr_indices The indices of the selected measurements.
     */
    public BatchEditWizard(final BatchContext context, final SortedSet<Integer> msr_indices) {
        super(new BatchEditConfig(), Messages.batchEditWizardTitle$, false, context.getWindow());
        
        // Replaces the model's AUTO_FIT default. setOperation fires EDIT_OPERATION only when the
        // value differs, so the pages created below start from STAR.
        getModel().setOperation(BatchEditConfig.Operation.STAR); // default operation
        
        Checks.run(() -> {
            addPage(new SetupStep(context, this, Messages.batchEditWiz1Summary$));
            addPage(new BatchEditOperationPage(this));
            addPage(new ClearOperationStep(this));
            // Only the compound source page receives the selected measurement indices.
            addPage(new CompoundSourcePage(context, this, msr_indices));
            addPage(new ProfileSelectionStep(this));
            addPage(new AffectedProfilesStep(this));
            addPage(new BatchEditSummaryStep(this));
        
        });
    }
}
