package bratenia.ccma.application.format;

import java.text.DecimalFormat;
import java.text.Format;

/**
 * Number formats shared by the program's summaries.
 */
public final class Formats
{
	private Formats()
	{
	}

	/**
	 * Returns a format of plain decimals with up to four fraction digits.
	 */
	public static Format decimalFormat()
	{
		// A new instance per call because DecimalFormat is not thread-safe; 2.50000 prints as 2.5.
		return new DecimalFormat("0.####");
	}
}
