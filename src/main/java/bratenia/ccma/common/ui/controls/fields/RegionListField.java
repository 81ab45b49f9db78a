package bratenia.ccma.common.ui.controls.fields;

import bratenia.utils.Strings2;
import bratenia.utils.range.Range;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A text field of ppm regions such as {@code 0.5-4.5, 5.5-9.5}, each within the given span.
 */
public class RegionListField extends TextField
{
	private final Range span;

	public RegionListField(Range[] initial, Range span)
	{
		this.span = span;
		// Writes the initial regions as lower-upper pairs joined by ", ", the form the error
		// message asks for.
		setText(Arrays.stream(initial).map(r -> r.lower() + "-" + r.upper()).collect(Collectors.joining(", ")));
	}

	/**
	 * Returns the regions typed; pieces that are not regions are left out.
	 */
	public Range[] getRanges()
	{
		return Strings2.toRangeArray(getText());
	}

	/**
	 * Returns whether every piece of the text is a region within the span.
	 */
	public boolean isValid()
	{
		// Counts the non-blank pieces between commas or semicolons and compares that with the
		// regions parsed, since getRanges leaves out bad pieces. For example, "0.5-4.5, x" has 2
		// pieces but 1 region, so it is invalid. Empty text has 0 of each, so it is valid.
		long pieces = Arrays.stream(getText().split("[,;]")).filter(p -> !p.isBlank()).count();
		Range[] ranges = getRanges();
		return ranges.length == pieces && Arrays.stream(ranges).allMatch(r -> span.contains(r.lower()) && span.contains(r.upper()));
	}

	/**
	 * Returns why the text is not valid, or null if it is.
	 *
	 * @param detailed whether to name the allowed span
	 */
	public String getErrorMessage(boolean detailed)
	{
		if (isValid())
			{
				return null;
			}
		return detailed ? "Enter regions such as 0.5-4.5, 5.5-9.5 between " + span.lower() + " and " + span.upper() + " ppm."
			: "Enter regions such as 0.5-4.5, 5.5-9.5.";
	}

	/**
	 * Gives the field a help tooltip showing the icon beside its text.
	 */
	public void setHelpIcon(Image icon, Tooltip help)
	{
		help.setGraphic(new ImageView(icon));
		setTooltip(help);
	}
}
