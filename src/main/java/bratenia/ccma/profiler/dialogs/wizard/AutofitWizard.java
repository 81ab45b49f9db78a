/*
 * Builds the batch autofit wizard over a fresh BatchEditConfig whose operation is fixed to
 * AUTO_FIT. It then adds seven pages in the order the user steps through them: setup, compound
 * source, profile selection, affected profiles, autofit options, multi-profile options and the
 * summary.
 */
package bratenia.ccma.profiler.dialogs.wizard;

import bratenia.ccma.batch.wizard.AffectedProfilesStep;
import bratenia.ccma.batch.wizard.AutofitOptionsPage;
import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.batch.wizard.BatchEditSummaryStep;
import bratenia.ccma.batch.wizard.CompoundSourcePage;
import bratenia.ccma.batch.wizard.MultiProfileOptionsPage;
import bratenia.ccma.batch.wizard.ProfileSelectionStep;
import bratenia.ccma.batch.wizard.SetupStep;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

import java.util.SortedSet;

/**
 * Batch wizard of the complete (Monte Carlo) autofit over the chosen .cnx files.
 */
public class AutofitWizard extends PageHost<BatchEditConfig> {

    public AutofitWizard(BatchContext batch, SortedSet<Integer> selectedProfiles) {
        super(new BatchEditConfig(), "Batch Autofit", false, batch.getWindow());
        // No selection is copied from the open document here. The compounds to fit are chosen on
        // the CompoundSourcePage, which receives the selected profile indices.
        getModel().setOperation(Operation.AUTO_FIT);
        Checks.run(() -> {
            addPage(new SetupStep(batch, this, "Fits the chosen compounds to the spectrum of each .cnx file."));
            addPage(new CompoundSourcePage(batch, this, selectedProfiles));
            addPage(new ProfileSelectionStep(this));
            addPage(new AffectedProfilesStep(this));
            addPage(new AutofitOptionsPage(batch, this));
            addPage(new MultiProfileOptionsPage(this));
            addPage(new BatchEditSummaryStep(this));
        });
    }
}
