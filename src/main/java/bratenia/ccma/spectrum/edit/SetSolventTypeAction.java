/*
 * Undoable task that sets the solvent type of the current document's spectrum, in the same way as
 * the nucleus type action: run saves the old solvent, writes the new one, marks the document
 * modified and fires a SOLVENT_TYPE peak event, and createUndoTask wraps the saved solvent in a
 * new SetSolventTypeAction.
 */
package bratenia.ccma.spectrum.edit;

import bratenia.ccma.core.Messages;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.app.document.DocumentController;
import bratenia.ccma.core.data.spectrum.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.profiling.model.analysis.Analysis;
import bratenia.ccma.ph.csi.Solvent;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

public final class SetSolventTypeAction extends BackgroundTask
{
    // Fields
    private final DocumentController document;
    private final Solvent solventType;
    private Solvent oldSolventType;

    public SetSolventTypeAction(DocumentController document, Solvent solventType)
    {
        super(true, true);
        Preconditions.checkNotNull(document);
        setUndoMenuName(Messages.changeSolventTypeUndoMenuName$);
        setRedoMenuName(Messages.changeSolventTypeRedoMenuName$);
        this.document = document;
        // Null maps to Solvent.UNKNOWN, which the pane's solvent box does not list but an undo can
        // still restore.
        this.solventType = solventType == null ? Solvent.UNKNOWN : solventType;
    }

    @Override
    public void run()
    {
        super.run();
        Checks.checkThread(true);
        Document currentDocument = document.getDocument();
        Spectrum spectrum = currentDocument.getSpectrum();
        assert (spectrum != null);
        oldSolventType = spectrum.getSolventType();
        // When the solvent is unchanged the spectrum is not written, no event fires and
        // setSkipUndo(true) is called.
        if (oldSolventType.equals(solventType)) {
            setSkipUndo(true);
        } else {
            spectrum.setSolventType(solventType);
            currentDocument.setModified(true);
            ((Analysis) currentDocument).getPeak().fire(spectrum, EnumSet.of(Peak.Attribute.SOLVENT_TYPE));
        }
    }

    @Override
    public Task createUndoTask()
    {
        // Depends on oldSolventType from a prior run; the undo task carries the inverted
        // persistent flag.
        BackgroundTask action = new SetSolventTypeAction(document, oldSolventType);
        action.setPersistent(!isPersistent());
        return action;
    }
}
