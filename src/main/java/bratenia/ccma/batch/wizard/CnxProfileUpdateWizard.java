/*
 * Three-page wizard (setup, update, summary) for updating cnx profiles to a new compound library.
 * All pages share one BatchEditConfig whose operation is fixed to UPDATE_CNX_TO_NEWLIB, and the
 * page-model getter refuses to return a model carrying any other operation.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

public class CnxProfileUpdateWizard extends PageHost<BatchEditConfig> {

    public CnxProfileUpdateWizard(BatchContext batch) {
        super(new BatchEditConfig(), "Batch cnx profiles update", true, batch.getWindow());


        getModel().setOperation(BatchEditConfig.Operation.UPDATE_CNX_TO_NEWLIB);

        // The operation is assigned again after the pages are built, so the model holds
        // UPDATE_CNX_TO_NEWLIB when construction ends even if a page constructor changed it.
        Checks.run(() -> {
            this.addPage(new SetupStep(batch, this, "Updates cnx profiles to a new compound libary"));
            this.addPage(new UpdateStep(batch, this, "Updates cnx profiles to a new compound libary"));
            this.addPage(new BatchEditSummaryStep(this));
            getModel().setOperation(BatchEditConfig.Operation.UPDATE_CNX_TO_NEWLIB);

        });
    }

    public BatchEditConfig getPageModel() {
        BatchEditConfig model = super.getPageModel();
        // A null model passes through; a model with any other operation raises
        // IllegalStateException.
        if (model == null || model.getOperation() == BatchEditConfig.Operation.UPDATE_CNX_TO_NEWLIB) {
            return model;
        }
        throw new IllegalStateException();
    }

}
