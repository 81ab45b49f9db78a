/*
 * Builds the linear-fit wizard in one of two shapes chosen by isSelectedCompounds. For selected
 * compounds the model gets LINEAR_FIT_SELECTED and the compound source and profile selection pages
 * are skipped; otherwise it gets LINEAR_FIT with all pages. Either way the setup, affected
 * profiles, optimizer settings and summary pages follow, all sharing one BatchEditConfig.
 * getPageModel accepts only these two operations.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.Messages;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

public class LinearFitWizard extends PageHost<BatchEditConfig> {

    public LinearFitWizard(BatchContext batch, boolean isSelectedCompounds, SortedSet<Integer> selectedProfiles) {
        super(new BatchEditConfig(), BatchMessages.batchLinearFitWizardTitle$, false, batch.getWindow());

        // Resizes the window to the scene as it is at this point, before any page is added.
        getWindow().sizeToScene();

        if (isSelectedCompounds) {
            getModel().setOperation(BatchEditConfig.Operation.LINEAR_FIT_SELECTED);
        } else {
            getModel().setOperation(BatchEditConfig.Operation.LINEAR_FIT);
        }
        Checks.run(() -> {
            this.addPage(new SetupStep(batch, this, BatchMessages.batchAutoFitWiz1Summary$));
            // With isSelectedCompounds true the wizard has four pages; otherwise it has six.
            if (!isSelectedCompounds) {
                this.addPage(new CompoundSourcePage(batch, this, selectedProfiles));
                this.addPage(new ProfileSelectionStep(this));
            }
            this.addPage(new AffectedProfilesStep(this));
            this.addPage(new OptimizerSettingPane(batch, this, Messages.batchLinearFitConcSetupSummary$));
            this.addPage(new BatchEditSummaryStep(this));
        });
    }

    public BatchEditConfig getPageModel() {
        BatchEditConfig model = super.getPageModel();
        // A null model passes through; either linear-fit operation is accepted, and anything else
        // raises IllegalStateException.
        if (model == null || model.getOperation() == Operation.LINEAR_FIT || model.getOperation() == Operation.LINEAR_FIT_SELECTED) {
            return model;
        }
        throw new IllegalStateException();
    }

}
