package bratenia.ccma.common.fx.control.field;

import bratenia.utils.range.Range;

import javafx.scene.control.TextField;

/**
 * A text field for a comma-separated list of ranges, each written as "lower - upper".
 */
public class RangeListField extends TextField
{
	/**
	 * @param ranges the ranges shown at first
	 * @param defaultRange the range shown when there are none, unless it is empty
	 */
	public RangeListField(Range[] ranges, Range defaultRange)
	{
		StringBuilder text = new StringBuilder();
		// The default is used only when no ranges are given and its width is above zero. Only then
		// is defaultRange read, so it may be null otherwise.
		for (Range r : ranges.length == 0 && defaultRange.width() > 0 ? new Range[] {defaultRange} : ranges)
			{
				// A separator goes only between entries, never before the first.
				text.append(text.length() == 0 ? "" : ", ").append(r.lower()).append(" - ").append(r.upper());
			}
		setText(text.toString());
		setPrefColumnCount(16);
	}

	public boolean isValid()
	{
		return getErrorMessage(false) == null;
	}

	/**
	 * Returns why the text is not valid, or null; the detailed form quotes the bad entry.
	 */
	public String getErrorMessage(boolean detailed)
	{
		String text = getText() == null ? "" : getText().trim();
		// Empty or blank text is valid and means no ranges.
		if (text.isEmpty())
			{
				return null;
			}
		// split drops trailing empty pieces, so "1 - 2," passes; an empty piece in the middle
		// fails to parse.
		for (String part : text.split(","))
			{
				// Only the form is checked, not limits or width.
				Range r = RangeField.parse(part);
				if (r == null)
					{
						String reason = "Enter ranges as: lower - upper, lower - upper";
						return detailed ? "\"" + part.trim() + "\": " + reason : reason;
					}
			}
		return null;
	}
}
