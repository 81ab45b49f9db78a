/*
 * Undoable task that replaces the comment on the current document's spectrum. run records the
 * previous comment before writing the new one, and createUndoTask wraps that record in another
 * SetCommentAction, so undo and redo are the same action with the values swapped.
 */
package bratenia.ccma.spectrum.edit;

import bratenia.ccma.core.Messages;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.app.document.DocumentController;
import bratenia.ccma.core.data.spectrum.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.profiling.model.analysis.Analysis;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

public final class SetCommentAction extends BackgroundTask
{
    // Fields
    private final DocumentController document;
    private final String comment;
    private String oldComment;

    public SetCommentAction(DocumentController document, String comment)
    {
        super(true, true);
        Preconditions.checkNotNull(document);
        setUndoMenuName(Messages.changeCommentUndoMenuName$);
        setRedoMenuName(Messages.changeCommentRedoMenuName$);
        this.document = document;
        // Null is stored as an empty string, so a null argument clears the comment.
        this.comment = comment == null ? "" : comment;
    }

    @Override
    public void run()
    {
        super.run();
        Checks.checkThread(true);
        Document currentDocument = document.getDocument();
        Spectrum spectrum = currentDocument.getSpectrum();
        assert (spectrum != null);
        oldComment = spectrum.getComment();
        // An unchanged comment leaves the spectrum, the modified flag and the listeners untouched,
        // and setSkipUndo(true) is called.
        if (oldComment.equals(comment)) {
            setSkipUndo(true);
        } else {
            spectrum.setComment(comment);
            currentDocument.setModified(true);
            ((Analysis) currentDocument).getPeak().fire(spectrum, EnumSet.of(Peak.Attribute.COMMENT));
        }
    }

    @Override
    public Task createUndoTask()
    {
        // oldComment is set only by run, so run must come first; the undo task takes the opposite
        // persistent flag to this one.
        BackgroundTask action = new SetCommentAction(document, oldComment);
        action.setPersistent(!isPersistent());
        return action;
    }
}
