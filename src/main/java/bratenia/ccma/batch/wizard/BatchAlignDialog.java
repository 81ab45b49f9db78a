package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.checks.Checks;

/**
 * A wizard dialog for running a batch spectral alignment.
 */
public class BatchAlignDialog extends PageHost<BatchEditConfig>
{
    /**
     * Constructor.
     *
     * @param context The batch context.
     */
    public BatchAlignDialog(BatchContext context)
    {
        // The model is created here and owned by this dialog, so every page added below shares
        // this one instance.
        super(new BatchEditConfig(), "Batch Spectral Alignment", true, context.getWindow());
        // Set before any page is added, so page constructors that read the operation see
        // ALIGN_SPECTRA.
        getModel().setOperation(BatchEditConfig.Operation.ALIGN_SPECTRA);

        Checks.runGuarded(() -> {
            addPage(new SetupStep(context, this, ProfilerMessages.batchAlignTitle$));
            addPage(new SpectralAlignmentStep(context, this));
            addPage(new BatchEditSummaryStep(this));

            // Set again after all pages exist, so the model ends on ALIGN_SPECTRA whatever the
            // page constructors left in it.
            getModel().setOperation(BatchEditConfig.Operation.ALIGN_SPECTRA);
        });
    }

    /**
     * Retrieves a typed model for this alignment.
     *
     * @return The typed model.
     */
    public BatchEditConfig getPageModel()
    {
        BatchEditConfig result = super.getPageModel();
        // A null model is returned as is; any operation other than ALIGN_SPECTRA throws
        // IllegalStateException.
        if (result != null && result.getOperation() != BatchEditConfig.Operation.ALIGN_SPECTRA)
            throw new IllegalStateException();
        return result;
    }

}
