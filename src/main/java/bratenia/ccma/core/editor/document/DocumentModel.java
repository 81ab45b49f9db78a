package bratenia.ccma.core.editor.document;

import bratenia.ccma.core.editor.base.EditorModelBase;

/**
 * The document side of an editor's model that the open, load and save tasks work on.
 */
public interface DocumentModel
{
	/** @return the document's file, or null when no document is open */
	EditorModelBase.Source getDocumentSource();

	/**
	 * Set to the absolute path of the file after a read or a write.
	 */
	void setDocumentSource(EditorModelBase.Source source);

	/** @return true when the document has changes not saved */
	boolean isDirty();

	/**
	 * Set to false once a document has been read or written.
	 */
	void setDirty(boolean dirty);

	/** Empties the document: no file, no changes. */
	void reset();
}
