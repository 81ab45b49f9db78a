package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.Model;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

public class ProfileImportWizard extends PageHost {

    public ProfileImportWizard(BatchContext batch) {
        super(new BatchEditConfig(), BatchMessages.batchProfileImportWizardTitle$, false, batch.getProject());

        ProfileImportWizard wizard = this;
        ((BatchEditConfig) getConfig()).setOperation(Operation.IMPORT_PROFILE);
        Checks.run(() -> {
            this.addStep(new ChooseFilesStep(batch, wizard));
            this.addStep(new ProfileSelectionStep(wizard));
            this.addStep(new AffectedProfilesStep(wizard));
            this.addStep(new BatchEditSummaryStep(wizard));

            ((BatchEditConfig) getConfig()).setOperation(Operation.IMPORT_PROFILE);

        });
    }

    public BatchEditConfig getModel() {
        BatchEditConfig model = (BatchEditConfig) super.getPageModel();
        if (model == null || model.getOperation() == Operation.IMPORT_PROFILE) {
            return model;
        }
        throw new IllegalStateException();
    }

    @Override
    public Model getPageModel() {
        return getModel();
    }
}
