package bratenia.ccma.core.editor.base;

import bratenia.ccma.application.tasks.options.TaskOptions;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.editor.document.DocumentModel;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.utils.checks.Checks;
import bratenia.utils.io.PathUtils;
import bratenia.utils.tasks.Task;

import java.util.function.Supplier;

/**
 * A task working on an editor's document file: opening, closing or saving it.
 */
public abstract class EditorTask extends Task
{
	private final EditorModel editorModel;
	private final TaskOptions options;

	protected EditorTask(EditorModel editorModel, TaskOptions options)
	{
		this.editorModel = editorModel;
		this.options = options;
	}

	protected EditorModel getEditorModel()
	{
		return editorModel;
	}

	protected TaskOptions getTaskOptions()
	{
		return options;
	}

	/**
	 * Asks whether to save the changed document: Save runs the save task, Don't Save drops the changes.
	 *
	 * @return false if the user cancelled (or the save did not happen)
	 */
	protected final boolean promptSave(Supplier<Task> saveTask)
	{
		DocumentModel doc = getEditorModel().getDocumentModel();
		// An unchanged document needs no prompt, and the caller goes on.
		if (!doc.isDirty())
			return true;
		// A document without a source is named as empty text in the message.
		String name = doc.getDocumentSource() == null ? "" : PathUtils.baseName(doc.getDocumentSource().getPath());
		Object answer = Dialogs.showOptionDialog(getEditorModel().getEditorWindow(),
			CompoundFileMessages.printf(CompoundFileMessages.saveChangesText$, name), CompoundFileMessages.saveChangesTitle$,
			Dialogs.WARNING, true, CompoundFileMessages.saveOption$, CompoundFileMessages.dontSaveOption$,
			CompoundFileMessages.cancelOption$);
		// The answer is compared by identity with the option objects passed in. Any other answer
		// returns false, as Cancel does.
		if (answer == CompoundFileMessages.saveOption$)
		{
			Task save = saveTask.get();
			// The save runs here, before returning. If it ends cancelled, for example through
			// fail, the caller must stop.
			save.run();
			return !save.isCancelled();
		}
		if (answer == CompoundFileMessages.dontSaveOption$)
		{
			// The flag is cleared so that later checks do not ask again.
			doc.setDirty(false);
			return true;
		}
		return false;
	}

	/** Shows an error message in a dialog and cancels the task. */
	protected final void fail(String message)
	{
		// The task is marked cancelled before the dialog shows. A save run from promptSave then
		// reports failure to its caller.
		setCancelled(true);
		Dialogs.show(getEditorModel().getEditorWindow(), message, CompoundFileMessages.errorTitle$, Dialogs.ERROR, true);
	}

	/** Shows a text in the editor's status bar; null clears it. */
	protected final void showStatus(String text)
	{
		// null is shown as empty text, which clears the bar.
		Checks.run(() -> getEditorModel().getStatusBar().showMessage(text == null ? "" : text));
	}
}
