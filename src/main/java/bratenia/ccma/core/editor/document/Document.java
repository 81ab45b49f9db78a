package bratenia.ccma.core.editor.document;

/**
 * The window showing an editor's document.
 */
public interface Document
{
	/** Closes the window. */
	void close();
}
