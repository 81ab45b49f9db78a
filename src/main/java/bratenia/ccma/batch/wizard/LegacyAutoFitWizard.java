package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

public class LegacyAutoFitWizard extends PageHost {

    public LegacyAutoFitWizard(BatchContext batch, SortedSet<Integer> selectedProfiles) {
        super(new BatchEditConfig(), BatchMessages.batchAutoFitWizardTitle$, false, batch.getWindow());

        ((BatchEditConfig) getModel()).setOperation(BatchEditConfig.Operation.LEGACYAUTO_FIT);
        LegacyAutoFitWizard wizard = this;
        Checks.run(() -> {
            this.addPage(new SetupStep(batch, wizard, BatchMessages.batchAutoFitWiz1Summary$));
            this.addPage(new CompoundSourcePage(batch, wizard, selectedProfiles));
            this.addPage(new ProfileSelectionStep(wizard));
            this.addPage(new AffectedProfilesStep(wizard));
            this.addPage(new OptionsStep(batch, wizard));
            this.addPage(new ConfirmStep(wizard));
            this.addPage(new BatchEditSummaryStep(wizard));
        });
    }

    public BatchEditConfig getPageModel() {
        BatchEditConfig model = (BatchEditConfig) super.getPageModel();
        if (model == null || model.getOperation() == Operation.LEGACYAUTO_FIT) {
            return model;
        }
        throw new IllegalStateException();
    }

}
