package bratenia.ccma.common.util;

import org.eclipse.osgi.util.NLS;

/**
 * Fills message texts: {0}-style placeholders, and texts holding a singular and a plural form as
 * {@code "singular|plural"}.
 */
public final class TextFormat
{
	private TextFormat()
	{
	}

	/**
	 * @param pattern a message text with {0}, {1}... placeholders
	 * @param args the values for the placeholders
	 * @return the filled text
	 */
	public static String printf(String pattern, Object... args)
	{
		// Placeholders are {0}, {1}... in the argument order.
		return NLS.bind(pattern, args);
	}

	/**
	 * @param text a message text, {@code "singular|plural"} or one form only
	 * @param plural true for the plural form
	 * @return the chosen form
	 */
	public static String pluralize(String text, boolean plural)
	{
		// Splits at the first bar only. For example, "file|files|x" gives "files|x" for the
		// plural; text without a bar is returned for both forms.
		int bar = text.indexOf('|');
		if (bar < 0)
		{
			return text;
		}
		return plural ? text.substring(bar + 1) : text.substring(0, bar);
	}
}
