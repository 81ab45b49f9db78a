package bratenia.ccma.profiler.dialogs.wizard;

import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.desktop.RegionClusters;
import bratenia.ccma.profiler.actions.BatchContext;

import java.util.stream.Collectors;

/**
 * Fills a batch wizard's config with what the user picked in the open document: the selected compounds, the
 * selected clusters, or the clusters in the selected region.
 */
final class WizardSelections {

    enum Target {
        COMPOUNDS, CLUSTERS, REGION
    }

    private WizardSelections() {
    }

    static void select(BatchContext batch, BatchEditConfig config, Target target) {
        switch (target) {
        case REGION:
            config.setChosenClusters(RegionClusters.getClusters(batch));
            // Compounds come from the region's clusters, collected into a set so each compound
            // appears once.
            config.setCompounds(config.getChosenClusters().stream().map(item -> item.getCompoundId()).collect(Collectors.toSet()));
            break;
        case CLUSTERS:
            // Both the clusters and the compounds come from the document's selection; the
            // compounds are not derived from the clusters.
            config.setChosenClusters(batch.getSource().getSelectedClusters());
            config.setCompounds(batch.getSource().getSelectedCompounds());
            break;
        // The chosen clusters are left as the config already had them.
        default:
            config.setCompounds(batch.getSource().getSelectedCompounds());
            break;
        }
    }
}
