package bratenia.ccma.core.app.document;

import bratenia.utils.tasks.BackgroundTask;

/**
 * The owner of a {@link Document}: it runs the tasks that edit the document and keeps them for undo.
 */
public interface DocumentController
{
	Document getDocument();

	/**
	 * Document edits run through here so the controller can keep them for undo.
	 */
	void execute(BackgroundTask task);
}
