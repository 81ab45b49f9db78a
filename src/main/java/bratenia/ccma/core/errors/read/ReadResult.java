package bratenia.ccma.core.errors.read;

import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.ui.dialogs.Dialogs;

/**
 * Whether a document can be read, and if not why, as the user is told.
 */
public enum ReadResult
{
	/**
	 * SUCCESS has no message because report never shows it.
	 */
	SUCCESS(""),
	NOT_FOUND("The file does not exist."),
	NOT_READABLE("The file cannot be opened."),
	INVALID("The file is not a readable .cnx document.");

	private final String message;

	ReadResult(String message)
	{
		this.message = message;
	}

	/**
	 * Tells the user why a document cannot be read, in a dialog over the owner's window; nothing on success.
	 */
	public static void report(ReadResult result, ContextHolder owner)
	{
		// Only failures open a dialog, so callers may pass every result here.
		if (result != SUCCESS)
			Dialogs.show(owner.getWindowHolder(), result.message, "Cannot read the file", Dialogs.ERROR, true);
	}
}
