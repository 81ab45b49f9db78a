/*
 * Undoable task that sets the observed nucleus type of the current document's spectrum. run saves
 * the previous type, writes the new one, marks the document modified and fires an
 * OBSERVED_NUCLEUS_TYPE peak event; createUndoTask turns the saved type into another
 * SetNucleusTypeAction.
 */
package bratenia.ccma.spectrum.edit;

import bratenia.ccma.core.Messages;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.app.document.DocumentController;
import bratenia.ccma.core.data.spectrum.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.profiling.model.analysis.Analysis;
import bratenia.ccma.ph.csi.Kind;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

public final class SetNucleusTypeAction extends BackgroundTask
{
    // Fields
    private final DocumentController document;
    private final Kind nucleusType;
    private Kind oldNucleusType;

    public SetNucleusTypeAction(DocumentController document, Kind nucleusType)
    {
        super(true, true);
        Preconditions.checkNotNull(document);
        setUndoMenuName(Messages.changeNucleusTypeUndoMenuName$);
        setRedoMenuName(Messages.changeNucleusTypeRedoMenuName$);
        this.document = document;
        // Null maps to Kind.UNKNOWN, so run always compares and stores a non-null type.
        this.nucleusType = nucleusType == null ? Kind.UNKNOWN : nucleusType;
    }

    @Override
    public void run()
    {
        super.run();
        Checks.checkThread(true);
        Document currentDocument = document.getDocument();
        Spectrum spectrum = currentDocument.getSpectrum();
        assert (spectrum != null);
        oldNucleusType = spectrum.getNucleusType();
        // Setting the type already held changes nothing and calls setSkipUndo(true); this also
        // absorbs the repeat actions a combo box fires when its value is set from the model.
        if (oldNucleusType.equals(nucleusType)) {
            setSkipUndo(true);
        } else {
            spectrum.setNucleusType(nucleusType);
            currentDocument.setModified(true);
            ((Analysis) currentDocument).getPeak().fire(spectrum, EnumSet.of(Peak.Attribute.OBSERVED_NUCLEUS_TYPE));
        }
    }

    @Override
    public Task createUndoTask()
    {
        // Uses the type saved by run, so run must come first; the persistent flag is inverted.
        BackgroundTask action = new SetNucleusTypeAction(document, oldNucleusType);
        action.setPersistent(!isPersistent());
        return action;
    }
}
