package bratenia.ccma.common.fx.control.field;

import bratenia.ccma.common.fx.control.field.validation.ValidationResult;
import bratenia.ccma.common.ui.controls.fields.FieldMode;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.utils.range.Range;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.TextField;

/**
 * A text field for one range of values written as "lower - upper"; each end must be a value its factory allows,
 * and the range must be at least a minimum width wide.
 */
public class RangeField extends TextField
{
	/**
	 * Each end is an optional minus followed by digits and dots, so "-1.5 - 3" gives -1.5 and 3.
	 * Text such as "1..2" matches but does not parse.
	 */
	private static final Pattern RANGE = Pattern.compile("\\s*(-?[0-9.]+)\\s*-\\s*(-?[0-9.]+)\\s*");

	private final IntegerValueFactory limits;
	private final double minWidth;
	private final BooleanProperty nullAllowed = new SimpleBooleanProperty();

	public RangeField(IntegerValueFactory limits, double minWidth)
	{
		this.limits = limits;
		this.minWidth = minWidth;
		setPrefColumnCount(10);
	}

	/**
	 * Shows the given range, or no text for null.
	 */
	public void setValue(Range range)
	{
		// Null shows as empty text, which reads back as valid only if null is allowed.
		setText(range == null ? "" : limits.format(range.lower()) + " - " + limits.format(range.upper()));
	}

	/**
	 * Whether an empty field is valid; its value is then null.
	 */
	public BooleanProperty nullAllowedProperty()
	{
		return nullAllowed;
	}

	/**
	 * Sets how the field takes its text; it edits the range as typed, {@link FieldMode#DEFAULT}, the only mode.
	 */
	public void setMode(FieldMode mode)
	{
		// Only rejects null; with DEFAULT the only mode, there is nothing to switch.
		Objects.requireNonNull(mode);
	}

	/**
	 * Returns the range the text holds; requires valid text.
	 */
	public Range getValue()
	{
		// Null if the text is not of the form; the ends come back in order.
		return parse(getText());
	}

	public boolean isValid()
	{
		return getValidation().isValid();
	}

	/**
	 * Checks the text: its form, each end against the limits, and the width.
	 */
	public ValidationResult getValidation()
	{
		// Null text is checked as empty text.
		String text = getText() == null ? "" : getText();
		Matcher m = RANGE.matcher(text);
		// Empty text is valid only when null is allowed. Whitespace-only text is not empty here,
		// so it fails the form check.
		if (nullAllowed.get() && text.isEmpty())
			{
				return new ValidationResult(null);
			}
		if (!m.matches())
			{
				return new ValidationResult("Enter a range as: lower - upper");
			}
		// Groups 1 and 2 are the two ends as typed; the first end the factory rejects supplies the
		// message.
		for (int i = 1; i <= 2; i++)
			{
				String reason = limits.check(m.group(i));
				if (reason != null)
					{
						return new ValidationResult(reason);
					}
			}
		Range range = parse(getText());
		// The 1e-9 tolerance absorbs rounding: "0.1 - 0.3" has a width of 0.19999999999999998 and
		// would fail a minimum width of 0.2 without it.
		if (range.upper() - range.lower() < minWidth - 1e-9)
			{
				return new ValidationResult("The range must be at least " + minWidth + " wide");
			}
		return new ValidationResult(null);
	}

	/**
	 * Returns why the text is not valid, or null; the detailed form quotes the text.
	 */
	public String getErrorMessage(boolean detailed)
	{
		String reason = getValidation().getMessage();
		// The detailed form quotes the text first, e.g. "3 - x": Enter a range as: lower - upper.
		return reason == null || !detailed ? reason : "\"" + getText() + "\": " + reason;
	}

	/**
	 * Reads "lower - upper" text; null if it is not of that form.
	 */
	static Range parse(String text)
	{
		Matcher m = RANGE.matcher(text == null ? "" : text);
		try
			{
				if (!m.matches())
					{
						return null;
					}
				// Parsed as plain doubles; the factory's limits are not applied here.
				double a = Double.parseDouble(m.group(1));
				double b = Double.parseDouble(m.group(2));
				// The ends are put in order, so "5 - 2" gives 2 to 5 and the width is never
				// negative.
				return new Range(Math.min(a, b), Math.max(a, b));
			}
		catch (NumberFormatException e)
			{
				return null;
			}
	}
}
