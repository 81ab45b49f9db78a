/*
 * Builds the chemical shift statistics wizard over a fresh BatchEditConfig set to
 * CHEM_SHIFT_EXTRACTION. It adds four pages in order: setup, the statistics options, the affected
 * profiles and the summary.
 */
package bratenia.ccma.profiler.dialogs.wizard;

import bratenia.ccma.batch.wizard.AffectedProfilesStep;
import bratenia.ccma.batch.wizard.BatchEditConfig;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.batch.wizard.BatchEditSummaryStep;
import bratenia.ccma.batch.wizard.ChemShiftOptionsStep;
import bratenia.ccma.batch.wizard.SetupStep;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

/**
 * Batch wizard collecting the chemical shifts of the profiled compounds of each .cnx file into a statistics report.
 */
public class ChemShiftWizard extends PageHost<BatchEditConfig> {

    public ChemShiftWizard(BatchContext batch) {
        super(new BatchEditConfig(), "Chemical Shift Statistics", false, batch.getWindow());
        // Unlike the selection-based wizards, this one copies no compounds or clusters from the
        // open document into the model before the pages are added, and it has no compound source
        // page.
        getModel().setOperation(Operation.CHEM_SHIFT_EXTRACTION);
        Checks.run(() -> {
            addPage(new SetupStep(batch, this, "Collects the chemical shifts of the profiled compounds of each .cnx file."));
            addPage(new ChemShiftOptionsStep(batch, this, "Chemical shift statistics options"));
            addPage(new AffectedProfilesStep(this));
            addPage(new BatchEditSummaryStep(this));
        });
    }
}
