package bratenia.ccma.core.ui.controls.range;

import bratenia.ccma.core.ui.controls.range.validation.BasicValidity;
import bratenia.ccma.core.ui.controls.range.validation.Validity;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.utils.range.Range;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;

/**
 * An input field for a range of numbers, typed as "lower - upper"; both ends must be allowed by the value
 * factory, the lower not above the upper, and the range at least as wide as the minimum size.
 */
public final class RangeSlider extends TextField
{
	/**
	 * Ends are split on a hyphen with whitespace on both sides, so "-5 - 10" reads as -5 and 10.
	 */
	private static final String SEPARATOR = " - ";

	private final IntegerValueFactory factory;
	private final double minSize;

	public RangeSlider(IntegerValueFactory factory, double minSize)
	{
		this.factory = factory;
		this.minSize = minSize;
	}

	public void setColumnCount(int columns)
	{
		setPrefColumnCount(columns);
	}

	/** @return the text of the field */
	public StringProperty valueTextProperty()
	{
		return textProperty();
	}

	/** @return the range typed, or null if the text is not a valid range */
	public Object getValue()
	{
		// parse runs only after the text has passed every check, so it never meets text the
		// factory rejects.
		return getMessage(false) == null ? parse() : null;
	}

	public void setValue(Range range)
	{
		// Writes the same separator that ends() splits on, so a range set here reads back as valid
		// if it meets the size.
		setText(factory.format(range.lower()) + SEPARATOR + factory.format(range.upper()));
	}

	public Validity getValidity()
	{
		return getMessage(false) == null ? BasicValidity.VALID : BasicValidity.INVALID;
	}

	/**
	 * @param verbose unused detail flag
	 * @return why the text is not a valid range, or null if it is
	 */
	public String getMessage(boolean verbose)
	{
		String[] ends = ends();
		// "5-10" without spaces gives one end and "1 - 2 - 3" gives three; both are rejected here.
		if (ends.length != 2)
			return "Enter a range as: lower" + SEPARATOR + "upper";
		for (String end : ends)
		{
			// Each end is checked before parsing, so parse below sees only text the factory
			// accepts.
			String problem = factory.check(end);
			if (problem != null)
				return problem;
		}
		Range range = parse();
		if (range.lower() > range.upper())
			return "The lower end is above the upper end";
		// A range exactly as wide as minSize passes; only a narrower one is refused.
		return range.width() < minSize ? "The range is narrower than " + factory.format(minSize) : null;
	}

	private String[] ends()
	{
		// Null text reads as empty, which splits into a single end and so is reported as not a
		// range.
		String text = getText() == null ? "" : getText().trim();
		return text.split("\\s+-\\s+");
	}

	private Range parse()
	{
		String[] ends = ends();
		return new Range(factory.parse(ends[0]).doubleValue(), factory.parse(ends[1]).doubleValue());
	}
}
