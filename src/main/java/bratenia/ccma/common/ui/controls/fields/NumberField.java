package bratenia.ccma.common.ui.controls.fields;

import bratenia.utils.ranges.IntRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A text field of whole-number ranges such as {@code 1-3, 5}, each number within the given bounds.
 */
public class NumberField extends TextField
{
	private final IntRange bounds;

	public NumberField(IntRange[] initial, IntRange bounds)
	{
		this.bounds = bounds;
		// Null entries are skipped, and a range of one number is written alone: 5 to 5 shows as
		// "5", 1 to 3 as "1-3".
		setText(Arrays.stream(initial).filter(r -> r != null)
			.map(r -> r.lower() == r.upper() ? Integer.toString(r.lower()) : r.lower() + "-" + r.upper())
			.collect(Collectors.joining(", ")));
	}

	/**
	 * Returns the ranges typed, or null if the text is not valid.
	 */
	public IntRange[] getValue()
	{
		List<IntRange> ranges = new ArrayList<>();
		try
			{
				// Empty text gives one empty part, which fails to parse, so an empty field is
				// invalid.
				for (String part : getText().split(","))
					{
						// Splits at the first '-' only, so a leading minus gives an empty lower
						// end and the part is rejected.
						String[] ends = part.trim().split("-", 2);
						int lower = Integer.parseInt(ends[0].trim());
						int upper = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : lower;
						// Reversed ends such as "5-3" are rejected, not swapped.
						if (lower > upper || !bounds.contains(lower) || !bounds.contains(upper))
							{
								return null;
							}
						ranges.add(new IntRange(lower, upper));
					}
			}
		catch (NumberFormatException e)
			{
				return null;
			}
		return ranges.toArray(new IntRange[0]);
	}

	public boolean isValid()
	{
		// Parses the whole text again on each call.
		return getValue() != null;
	}

	/**
	 * Returns why the text is not valid, or null if it is.
	 *
	 * @param detailed whether to name the allowed bounds
	 */
	public String getErrorMessage(boolean detailed)
	{
		if (isValid())
			{
				return null;
			}
		return detailed ? "Enter numbers or ranges such as 1-3, 5 between " + bounds.lower() + " and " + bounds.upper() + "."
			: "Enter numbers or ranges such as 1-3, 5.";
	}

	/**
	 * Gives the field a help tooltip showing the icon beside its text.
	 */
	public void setHelpIcon(Image icon, Tooltip help)
	{
		// Replaces any graphic the tooltip already had.
		help.setGraphic(new ImageView(icon));
		setTooltip(help);
	}
}
