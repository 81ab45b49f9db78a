/*
 * Wizard for locking or unlocking concentrations of compounds or peak clusters, taken either from
 * the current selection or from a region. The constructor stores the requested operation and fills
 * the model's compounds and chosen clusters from the batch source according to that operation. It
 * then adds setup, affected profiles and summary pages. getPageModel accepts only the eight
 * operations in allowedOperations.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.desktop.RegionClusters;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

import java.util.EnumSet;
import java.util.stream.Collectors;

public class LockUnlockWizard extends PageHost<BatchEditConfig> {

    /**
     * The eight lock/unlock operations this wizard handles; used by the constructor's assertion
     * and by getPageModel.
     */
    EnumSet<Operation> allowedOperations = EnumSet.of(Operation.LOCK_CONC_SELECTED_COMPOUNDS, Operation.UNLOCK_CONC_SELECTED_COMPOUNDS, Operation.LOCK_SELECTED_CLUSTERS, Operation.UNLOCK_SELECTED_CLUSTERS, Operation.LOCK_CONC_REGION_COMPOUNDS,
            Operation.UNLOCK_CONC_REGION_COMPOUNDS, Operation.LOCK_REGION_CLUSTERS, Operation.UNLOCK_REGION_CLUSTERS);

    public LockUnlockWizard(BatchContext batch, Operation operation) {
        super(new BatchEditConfig(), "Lock/Unlock Compounds or Peak Clusters", false, batch.getWindow());
        // Checked only when assertions are enabled; otherwise an unlisted operation falls to the
        // default branch and no compounds or clusters are set.
        assert allowedOperations.contains(operation);

        getModel().setOperation(operation);
        switch (operation) {
        case LOCK_SELECTED_CLUSTERS:
        case UNLOCK_SELECTED_CLUSTERS:
            getModel().setCompounds(batch.getSource().getSelectedCompounds());
            // Chosen clusters are set only when the selection has some; with an empty selection
            // setChosenClusters is not called at all.
            boolean hasSelectedClusters = !batch.getSource().getSelectedClusters().isEmpty();
            if (hasSelectedClusters)
                getModel().setChosenClusters(batch.getSource().getSelectedClusters());
            break;
        case LOCK_REGION_CLUSTERS:
        case UNLOCK_REGION_CLUSTERS:
            getModel().setChosenClusters(RegionClusters.getClusters(batch));
            // Region clusters are set first and the compound set is derived from them as their
            // compound ids, so two clusters of the same compound yield one entry.
            getModel().setCompounds(getModel().getChosenClusters().stream().map(item -> item.getCompoundId()).collect(Collectors.toSet()));
            break;
        case LOCK_CONC_REGION_COMPOUNDS:
        case UNLOCK_CONC_REGION_COMPOUNDS:
            // Region compounds use the region's cluster keys directly, and chosen clusters are not
            // set.
            getModel().setCompounds(RegionClusters.getClusterKeys(batch));
            break;
        case LOCK_CONC_SELECTED_COMPOUNDS:
        case UNLOCK_CONC_SELECTED_COMPOUNDS:
            getModel().setCompounds(batch.getSource().getSelectedCompounds());
            break;
        default:
            // Do nothing
            break;
        }

        Checks.run(() -> {
            // All eight operations get the same three pages; only the model contents prepared
            // above differ.
            this.addPage(new SetupStep(batch, this, bratenia.ccma.profiler.BatchMessages.batchEditWiz1Summary$));
            this.addPage(new AffectedProfilesStep(this));
            this.addPage(new BatchEditSummaryStep(this));
        });
    }

    public BatchEditConfig getPageModel() {
        BatchEditConfig model = super.getPageModel();
        if (model == null || allowedOperations.contains(model.getOperation())) {
            return model;
        }
        throw new IllegalStateException();
    }

}
