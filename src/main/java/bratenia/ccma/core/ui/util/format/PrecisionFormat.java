package bratenia.ccma.core.ui.util.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A number format showing between the given least and most fraction digits, without grouping.
 */
public final class PrecisionFormat extends DecimalFormat
{
	public PrecisionFormat(int minDigits, int maxDigits)
	{
		// Root-locale symbols make the decimal separator always a point; the "0" pattern has no
		// grouping. With 2 and 4 digits, 1.5 shows as "1.50" and 3.14159 as "3.1416".
		super("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
		setMinimumFractionDigits(minDigits);
		setMaximumFractionDigits(maxDigits);
	}
}
