/*
 * Seven-page wizard for the legacy automatic fit, covering setup, compound source, profile
 * selection, affected profiles, options, confirmation and summary. All pages share one
 * BatchEditConfig set to LEGACYAUTO_FIT. The operation is set before any page is created because
 * AffectedProfilesStep reads it in its constructor to choose its title and layout. getPageModel
 * returns the model only while it still carries that operation.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

public class LegacyAutoFitWizard extends PageHost<BatchEditConfig> {

    public LegacyAutoFitWizard(BatchContext batch, SortedSet<Integer> selectedProfiles) {
        super(new BatchEditConfig(), BatchMessages.batchAutoFitWizardTitle$, false, batch.getWindow());

        getModel().setOperation(BatchEditConfig.Operation.LEGACYAUTO_FIT);
        Checks.run(() -> {
            this.addPage(new SetupStep(batch, this, BatchMessages.batchAutoFitWiz1Summary$));
            this.addPage(new CompoundSourcePage(batch, this, selectedProfiles));
            this.addPage(new ProfileSelectionStep(this));
            this.addPage(new AffectedProfilesStep(this));
            this.addPage(new OptionsStep(batch, this));
            this.addPage(new ConfirmStep(this));
            this.addPage(new BatchEditSummaryStep(this));
        });
    }

    public BatchEditConfig getPageModel() {
        BatchEditConfig model = super.getPageModel();
        // Null passes through unchecked; any other operation raises IllegalStateException.
        if (model == null || model.getOperation() == Operation.LEGACYAUTO_FIT) {
            return model;
        }
        throw new IllegalStateException();
    }

}
