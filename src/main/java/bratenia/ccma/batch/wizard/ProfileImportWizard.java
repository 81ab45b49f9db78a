/*
 * Four-page wizard for importing profiles, covering file choice, profile selection, affected
 * profiles and summary, all sharing one BatchEditConfig set to IMPORT_PROFILE. That operation
 * makes AffectedProfilesStep show its import title and the new-profile option. The operation is
 * set before and again after the pages are built, and getPageModel rejects a model with any other
 * operation.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

public class ProfileImportWizard extends PageHost<BatchEditConfig> {

    public ProfileImportWizard(BatchContext batch) {
        super(new BatchEditConfig(), BatchMessages.batchProfileImportWizardTitle$, false, batch.getWindow());

        getModel().setOperation(Operation.IMPORT_PROFILE);
        Checks.run(() -> {
            this.addPage(new ChooseFilesStep(batch, this));
            this.addPage(new ProfileSelectionStep(this));
            this.addPage(new AffectedProfilesStep(this));
            this.addPage(new BatchEditSummaryStep(this));

            getModel().setOperation(Operation.IMPORT_PROFILE);

        });
    }

    public BatchEditConfig getPageModel() {
        BatchEditConfig model = super.getPageModel();
        if (model == null || model.getOperation() == Operation.IMPORT_PROFILE) {
            return model;
        }
        throw new IllegalStateException();
    }

}
