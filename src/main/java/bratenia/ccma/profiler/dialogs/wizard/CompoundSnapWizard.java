/*
 * Builds the compound snapping wizard over a fresh BatchEditConfig for the operation given. For
 * SNAP_COMPOUNDS, the compounds are chosen on a compound source page; for the other operations,
 * they come from the open document's selection. The affected-profiles and summary pages follow in
 * both cases.
 */
package bratenia.ccma.profiler.dialogs.wizard;

import bratenia.ccma.batch.wizard.AffectedProfilesStep;
import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.batch.wizard.BatchEditSummaryStep;
import bratenia.ccma.batch.wizard.CompoundSourcePage;
import bratenia.ccma.batch.wizard.SetupStep;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

/**
 * Batch wizard snapping compounds (all chosen, the selected ones, or the selected clusters) or the clusters of the
 * selected region to the spectrum of each .cnx file.
 */
public class CompoundSnapWizard extends PageHost<BatchEditConfig> {

    public CompoundSnapWizard(BatchContext batch, Operation operation, SortedSet<Integer> selectedProfiles) {
        super(new BatchEditConfig(), "Compound Snapping", false, batch.getWindow());
        getModel().setOperation(operation);
        // Only SNAP_COMPOUNDS skips preselection. Of the other operations,
        // SNAP_CLUSTERS_SELECTED_REGION takes the region's clusters, SNAP_SELECTED_CLUSTERS the
        // selected clusters, and any remaining operation the selected compounds.
        if (operation != Operation.SNAP_COMPOUNDS) {
            WizardSelections.select(batch, getModel(), operation == Operation.SNAP_CLUSTERS_SELECTED_REGION ? WizardSelections.Target.REGION
                    : operation == Operation.SNAP_SELECTED_CLUSTERS ? WizardSelections.Target.CLUSTERS : WizardSelections.Target.COMPOUNDS);
        }
        Checks.run(() -> {
            addPage(new SetupStep(batch, this, "Snaps the chosen compounds to the spectrum of each .cnx file."));
            // The source page is added only when nothing was preselected above, so the compounds
            // are chosen in exactly one of the two ways.
            if (operation == Operation.SNAP_COMPOUNDS) {
                addPage(new CompoundSourcePage(batch, this, selectedProfiles));
            }
            addPage(new AffectedProfilesStep(this));
            addPage(new BatchEditSummaryStep(this));
        });
    }
}
