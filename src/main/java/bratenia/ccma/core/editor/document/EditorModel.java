package bratenia.ccma.core.editor.document;

import bratenia.ccma.core.editor.base.EditorContext;
import bratenia.ccma.core.editor.base.EditorWindow;
import bratenia.ccma.core.editor.history.HistoryActions;
import bratenia.ccma.core.editor.status.StatusBar;

/**
 * What the open, load and save tasks use of the editor they work for.
 */
public interface EditorModel
{
	/**
	 * The document that the tasks reset and mark as saved.
	 */
	DocumentModel getDocumentModel();

	/** @return the window owning the tasks' dialogs */
	EditorWindow getEditorWindow();

	/** @return the folder the file choosers start in */
	EditorContext getLocation();

	/**
	 * Shows the text while a file is read or written.
	 */
	StatusBar getStatusBar();

	/**
	 * Cleared after an Open and after a user's Close.
	 */
	HistoryActions getHistoryActions();
}
