package bratenia.ccma.core.editor.document;

/**
 * The outcome of reading a document.
 */
public enum LoadResult
{
	/**
	 * Anything but SUCCESS makes OpenTask report that it failed. A thrown RuntimeException also
	 * counts as FAILURE.
	 */
	SUCCESS, FAILURE
}
