package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.Model;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

public class LegacyAutoFitWizard extends PageHost {

    public LegacyAutoFitWizard(BatchContext batch, SortedSet<Integer> selectedProfiles) {
        super(new BatchEditConfig(), BatchMessages.batchAutoFitWizardTitle$, false, batch.getProject());

        ((BatchEditConfig) getConfig()).setOperation(BatchEditConfig.Operation.LEGACYAUTO_FIT);
        LegacyAutoFitWizard wizard = this;
        Checks.run(() -> {
            this.addStep(new SetupStep(batch, wizard, BatchMessages.batchAutoFitWiz1Summary$));
            this.addStep(new CompoundSourcePage(batch, wizard, selectedProfiles));
            this.addStep(new ProfileSelectionStep(wizard));
            this.addStep(new AffectedProfilesStep(wizard));
            this.addStep(new OptionsStep(batch, wizard));
            this.addStep(new ConfirmStep(wizard));
            this.addStep(new BatchEditSummaryStep(wizard));
        });
    }

    public BatchEditConfig getModel() {
        BatchEditConfig model = (BatchEditConfig) super.getPageModel();
        if (model == null || model.getOperation() == Operation.LEGACYAUTO_FIT) {
            return model;
        }
        throw new IllegalStateException();
    }

    @Override
    public Model getPageModel() {
        return getModel();
    }
}
