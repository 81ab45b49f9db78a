package bratenia.ccma.core.nls;

import org.eclipse.osgi.util.NLS;

/**
 * Base of the message classes: Eclipse NLS bundles, with the placeholder filling their callers use.
 */
public abstract class MessagesBase extends NLS
{
	protected MessagesBase()
	{
	}

	/**
	 * Fills the {0}, {1}, ... placeholders of a message.
	 *
	 * @return the message text
	 */
	public static String printf(String message, Object... args)
	{
		// Each {n} takes the nth argument from zero: "{0} of {1}" with 3 and 5 gives "3 of 5".
		return NLS.bind(message, args);
	}
}
