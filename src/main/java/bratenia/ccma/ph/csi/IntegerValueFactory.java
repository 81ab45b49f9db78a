package bratenia.ccma.ph.csi;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * The allowed values of a numeric input field: the bounds, and the number of fraction digits shown
 * (zero digits for whole numbers). Parses, checks and formats the field's text.
 */
public final class IntegerValueFactory
{
	private final double min;
	private final double max;
	private final int minDigits;
	private final int maxDigits;

	private IntegerValueFactory(double min, double max, int minDigits, int maxDigits)
	{
		this.min = min;
		this.max = max;
		this.minDigits = minDigits;
		this.maxDigits = maxDigits;
	}

	/**
	 * Whole numbers from min to max.
	 */
	public static IntegerValueFactory create(int min, int max)
	{
		// Zero fraction digits make parse accept whole numbers only.
		return new IntegerValueFactory(min, max, 0, 0);
	}

	/**
	 * Decimal numbers from min to max, shown with minDigits to maxDigits fraction digits.
	 */
	public static IntegerValueFactory create(double min, double max, int minDigits, int maxDigits)
	{
		return new IntegerValueFactory(min, max, minDigits, maxDigits);
	}

	/**
	 * Returns the largest allowed value, as a whole number.
	 */
	public int getMax()
	{
		// The cast truncates toward zero: a max of 9.7 gives 9, and an infinite max gives
		// Integer.MAX_VALUE.
		return (int) max;
	}

	/**
	 * Returns the number the text holds, or null if it is not a number.
	 */
	public Number parse(String text)
	{
		String trimmed = text == null ? "" : text.trim();
		ParsePosition pos = new ParsePosition(0);
		// Locale.ROOT makes '.' the decimal point whatever the user's locale.
		Number n = NumberFormat.getNumberInstance(Locale.ROOT).parse(trimmed, pos);
		// The whole text must parse: "12abc" stops at index 2 and is rejected. Empty or null text
		// gives null too.
		if (n == null || pos.getIndex() != trimmed.length() || trimmed.isEmpty())
			{
				return null;
			}
		double d = n.doubleValue();
		if (maxDigits == 0)
			{
				// Example: "3.0" gives Long 3 and "3.5" gives null. Decimal factories return a
				// Double.
				return d == Math.rint(d) ? (Number) Long.valueOf((long) d) : null;
			}
		return d;
	}

	/**
	 * Returns null if the text is an allowed value, else the reason it is not.
	 */
	public String check(String text)
	{
		Number n = parse(text);
		if (n == null)
			{
				return maxDigits == 0 ? "Enter a whole number" : "Enter a number";
			}
		// Both bounds are inclusive.
		if (n.doubleValue() < min || n.doubleValue() > max)
			{
				return "Enter a value from " + format(min) + " to " + format(max);
			}
		return null;
	}

	/**
	 * Formats the value with this factory's fraction digits.
	 */
	public String format(double value)
	{
		// Infinite bounds show as infinity signs in the check message.
		if (Double.isInfinite(value))
			{
				return value > 0 ? "\u221e" : "-\u221e";
			}
		return toFormat().format(value);
	}

	/**
	 * Returns a format showing numbers with this factory's fraction digits.
	 */
	public NumberFormat toFormat()
	{
		// A new format on every call, so a caller can change it without affecting other callers.
		NumberFormat f = NumberFormat.getNumberInstance(Locale.ROOT);
		f.setGroupingUsed(false);
		f.setMinimumFractionDigits(minDigits);
		f.setMaximumFractionDigits(maxDigits);
		return f;
	}
}
