package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.Messages;
import bratenia.ccma.core.ui.dialog.wizard.Model;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

public class LinearFitWizard extends PageHost {

    public LinearFitWizard(BatchContext batch, boolean isAllCompounds, SortedSet<Integer> selectedProfiles) {
        super(new BatchEditConfig(), BatchMessages.batchLinearFitWizardTitle$, false, batch.getProject());

        LinearFitWizard wizard = this;
        wizard.getStage().sizeToScene();

        if (isAllCompounds) {
            ((BatchEditConfig) getConfig()).setOperation(BatchEditConfig.Operation.LINEAR_FIT_SELECTED);
        } else {
            ((BatchEditConfig) getConfig()).setOperation(BatchEditConfig.Operation.LINEAR_FIT);
        }
        Checks.run(() -> {
            this.addStep(new SetupStep(batch, wizard, BatchMessages.batchAutoFitWiz1Summary$));
            if (!isAllCompounds) {
                this.addStep(new CompoundSourcePage(batch, wizard, selectedProfiles));
                this.addStep(new ProfileSelectionStep(wizard));
            }
            this.addStep(new AffectedProfilesStep(wizard));
            this.addStep(new OptimizerSettingPane(batch, wizard, Messages.batchLinearFitConcSetupSummary$));
            this.addStep(new BatchEditSummaryStep(wizard));
        });
    }

    public BatchEditConfig getModel() {
        BatchEditConfig model = (BatchEditConfig) super.getPageModel();
        if (model == null || model.getOperation() == Operation.LINEAR_FIT || model.getOperation() == Operation.LINEAR_FIT_SELECTED) {
            return model;
        }
        throw new IllegalStateException();
    }

    @Override
    public Model getPageModel() {
        return getModel();
    }
}
