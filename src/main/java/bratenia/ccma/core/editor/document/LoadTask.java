package bratenia.ccma.core.editor.document;

import bratenia.ccma.core.editor.base.EditorTask;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.Task;

/**
 * Closes an editor's document, asking first whether to save its changes, and leaves the editor empty.
 */
public abstract class LoadTask extends EditorTask
{
	private final boolean fromActionEvent;

	/**
	 * @param fromActionEvent true when the user asked for it (Close): the undo history is cleared too
	 */
	protected LoadTask(EditorModel editorModel, boolean fromActionEvent)
	{
		// Closing a document needs no task options.
		super(editorModel, null);
		this.fromActionEvent = fromActionEvent;
	}

	@Override
	public void run()
	{
		// Declining the save prompt cancels the task, so neither this task nor an enclosing
		// OpenTask changes anything.
		if (shouldPromptSave() && !promptSave(this::createSaveTask))
		{
			setCancelled(true);
			return;
		}
		// The model is emptied and the subclass told on the graphics thread.
		Checks.run(() -> {
			closeCurrentDocument();
			afterLoad();
			// Only a user's Close clears history here; OpenTask clears it itself after a
			// successful read.
			if (fromActionEvent)
				getEditorModel().getHistoryActions().clearHistory();
		});
	}

	/** @return whether to ask about saving a changed document */
	protected abstract boolean shouldPromptSave();

	/** @return the task saving the document when the user asks to */
	protected abstract Task createSaveTask();

	/** Empties the document model. */
	protected void closeCurrentDocument()
	{
		getEditorModel().getDocumentModel().reset();
	}

	/** Called on the graphics thread once the document is closed. */
	protected abstract void afterLoad();
}
