/*
 * Hosts the broadening form as a processing page that edits either an existing Broadening in the
 * spectrum's action list or a new one. The constructor picks the starting value and then builds
 * the form, which reads that value back from the page. runTask submits the page's current value
 * through ApplyOperationTask at the page's index, refresh reloads the form, and onClose disposes
 * it.
 */
package bratenia.ccma.g.f.broadening;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.base.data.spectrum.operations.Broadening;
import bratenia.ccma.gui.Messages;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.gui.processor.PageContent;
import bratenia.ccma.gui.processor.ProcessingPage;
import bratenia.ccma.gui.tasks.spectrum.edit.operations.ApplyOperationTask;
import bratenia.utils.checks.Checks;
import bratenia.utils.concurrent.Computation;

import com.google.common.base.Preconditions;

public class BroadeningPage extends ProcessingPage<Broadening> {
    private final ProcessorContext owner;
    private final BroadeningForm form;
    
    public BroadeningPage(ProcessorContext owner, int index) {
        // The starting value is computed inside the super call so it can be passed in; a negative
        // index means a new operation.
        super(owner, broadeningAt(owner.getDocument().getSpectrum(), index), Messages.moduletLBroadeningModelName$, index);
        this.owner = owner;
        Preconditions.checkNotNull(owner.getDocument().getSpectrum());
        // The form is built last, after the page's value is set, because the form's constructor
        // loads that value.
        form = new Computation<BroadeningForm>() {
            @Override
            public BroadeningForm createForm() {
                return new BroadeningForm(BroadeningPage.this);
            }
        }.run();
    }
    
    // The spectrum's operation at the index, or a default broadening when the index is negative
    private static Broadening broadeningAt(Spectrum spectrum, int index) {
        Broadening value;
        if (index >= 0) {
            // The action at this index must be a Broadening; otherwise the cast throws
            // ClassCastException.
            value = (Broadening) spectrum.getActions().get(index);
        } else {
            value = new Broadening(0.5, spectrum.getHeader());
        }
        return value;
    }
    
    @Override
    protected void onClose() {
        // Disposing the form first removes its listeners before the page itself closes.
        form.dispose();
        super.onClose();
    }
    
    protected BroadeningForm getForm() {
        return form;
    }
    
    @Override
    protected void runTask(String cmdId) {
        // cmdId is not used: the operation's own name goes to super.runTask, and the index,
        // negative for a new operation, goes to the task.
        Broadening broadening = getValue();
        super.runTask(broadening.getName());
        assert !broadening.isEmpty();
        submit(new ApplyOperationTask(owner, broadening, getIndex()));
    }
    
    @Override
    protected void refresh() {
        Checks.checkThread(true);
        form.loadFromSpectrum();
    }
    
    @Override
    protected PageContent getContentPane() {
        return getForm();
    }
}
