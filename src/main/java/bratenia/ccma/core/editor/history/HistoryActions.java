package bratenia.ccma.core.editor.history;

/**
 * The undo history of an editor.
 */
public interface HistoryActions
{
	/** Forgets every step: called when another document is opened. */
	void clearHistory();
}
