package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.Model;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

public class CnxProfileUpdateWizard extends PageHost {

    public CnxProfileUpdateWizard(BatchContext batch) {
        super(new BatchEditConfig(), "Batch cnx profiles update", true, batch.getProject());

        CnxProfileUpdateWizard wizard = this;

        ((BatchEditConfig) getConfig()).setOperation(BatchEditConfig.Operation.UPDATE_CNX_TO_NEWLIB);

        Checks.run(() -> {
            this.addStep(new SetupStep(batch, wizard, "Updates cnx profiles to a new compound libary"));
            this.addStep(new UpdateStep(batch, wizard, "Updates cnx profiles to a new compound libary"));
            this.addStep(new BatchEditSummaryStep(wizard));
            ((BatchEditConfig) getConfig()).setOperation(BatchEditConfig.Operation.UPDATE_CNX_TO_NEWLIB);

        });
    }

    public BatchEditConfig getModel() {
        BatchEditConfig model = (BatchEditConfig) super.getPageModel();
        if (model == null || model.getOperation() == BatchEditConfig.Operation.UPDATE_CNX_TO_NEWLIB) {
            return model;
        }
        throw new IllegalStateException();
    }

    @Override
    public Model getPageModel() {
        return getModel();
    }
}
