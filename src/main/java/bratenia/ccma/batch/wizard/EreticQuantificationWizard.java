/*
 * Builds a three-page wizard that sets up an ERETIC correction factor run on a fresh
 * BatchEditConfig. The setup page's text names the project's selected cluster and gives its value
 * at the current alignment index to two decimals. getPageModel refuses a model whose operation has
 * moved away from ERETIC_CORRECTION_FACTOR.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

/**
 * Batch edit wizard for the ERETIC concentration correction factor.
 *
 */
public class EreticQuantificationWizard extends PageHost<BatchEditConfig> {
    
    /** Constructor only needs the context.  */
    public EreticQuantificationWizard(final BatchContext context) {
        super(new BatchEditConfig(), "Eretic quantification", true, context.getWindow());
        
        getModel().setOperation(BatchEditConfig.Operation.ERETIC_CORRECTION_FACTOR);
        
        Checks.run(() -> {
            AlignmentSettings settings = context.getProject().getSelectedCluster();
            int index = context.getProject().getAlignment().getIndex();
            addPage(new SetupStep(context, this, "Eretic Concentration Correction Factor from the " 
            + settings.getName() + " cluster at " + String.format("%.2f", settings.getValueAt(index)) + " PPM"));

            addPage(new EreticCorrectionStep(context, this));
            addPage(new BatchEditSummaryStep(this));
            // Sets the operation again after the pages are built. setOperation fires only on a
            // change, so this is silent unless a page constructor altered it.
            getModel().setOperation(BatchEditConfig.Operation.ERETIC_CORRECTION_FACTOR);
        });
    }
    
    
    /** Convenience method returning the typed {@link BatchEditConfig} associated with this wizard. */
    public BatchEditConfig getPageModel() {
        BatchEditConfig retVal = super.getPageModel();
        // A null model is returned unchecked, while any other operation throws
        // IllegalStateException.
        if ((retVal != null) && (retVal.getOperation() != BatchEditConfig.Operation.ERETIC_CORRECTION_FACTOR)) { throw new IllegalStateException(); }
        return retVal;
    }
}
