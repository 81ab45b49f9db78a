package bratenia.ccma.batch.wizard;

import bratenia.ccma.desktop.RegionClusters;
import bratenia.ccma.core.ui.dialog.wizard.Model;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.checks.Checks;

import java.util.EnumSet;
import java.util.stream.Collectors;

public class LockUnlockWizard extends PageHost {

    EnumSet<Operation> allowedOperations = EnumSet.of(Operation.LOCK_CONC_SELECTED_COMPOUNDS, Operation.UNLOCK_CONC_SELECTED_COMPOUNDS, Operation.LOCK_SELECTED_CLUSTERS, Operation.UNLOCK_SELECTED_CLUSTERS, Operation.LOCK_CONC_REGION_COMPOUNDS,
            Operation.UNLOCK_CONC_REGION_COMPOUNDS, Operation.LOCK_REGION_CLUSTERS, Operation.UNLOCK_REGION_CLUSTERS);

    public LockUnlockWizard(BatchContext batch, Operation operation) {
        super(new BatchEditConfig(), "Lock/Unlock Compounds or Peak Clusters", false, batch.getProject());
        assert allowedOperations.contains(operation);

        ((BatchEditConfig) getConfig()).setOperation(operation);
        LockUnlockWizard wizard = this;
        switch (operation) {
        case LOCK_SELECTED_CLUSTERS:
        case UNLOCK_SELECTED_CLUSTERS:
            ((BatchEditConfig) getConfig()).setCompounds(batch.getSource().getSelectedCompounds());
            boolean hasSelectedClusters = !batch.getSource().getSelectedClusters().isEmpty();
            if (hasSelectedClusters)
                ((BatchEditConfig) getConfig()).setClusters(batch.getSource().getSelectedClusters());
            break;
        case LOCK_REGION_CLUSTERS:
        case UNLOCK_REGION_CLUSTERS:
            ((BatchEditConfig) getConfig()).setClusters(RegionClusters.getClusters(batch));
            ((BatchEditConfig) getConfig()).setCompounds(((BatchEditConfig) getConfig()).getIgnoredCompounds().stream().map(item -> item.getCompoundId()).collect(Collectors.toSet()));
            break;
        case LOCK_CONC_REGION_COMPOUNDS:
        case UNLOCK_CONC_REGION_COMPOUNDS:
            ((BatchEditConfig) getConfig()).setCompounds(RegionClusters.getClusterKeys(batch));
            break;
        case LOCK_CONC_SELECTED_COMPOUNDS:
        case UNLOCK_CONC_SELECTED_COMPOUNDS:
            ((BatchEditConfig) getConfig()).setCompounds(batch.getSource().getSelectedCompounds());
            break;
        default:
            // Do nothing
            break;
        }

        Checks.run(() -> {
            this.addStep(new SetupStep(batch, wizard, bratenia.ccma.profiler.BatchMessages.batchEditWiz1Summary$));
            this.addStep(new AffectedProfilesStep(wizard));
            this.addStep(new BatchEditSummaryStep(wizard));
        });
    }

    public BatchEditConfig getModel() {
        BatchEditConfig model = (BatchEditConfig) super.getPageModel();
        if (model == null || allowedOperations.contains(model.getOperation())) {
            return model;
        }
        throw new IllegalStateException();
    }

    @Override
    public Model getPageModel() {
        return getModel();
    }
}
