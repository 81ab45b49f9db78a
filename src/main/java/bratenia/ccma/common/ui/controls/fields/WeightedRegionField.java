package bratenia.ccma.common.ui.controls.fields;

import bratenia.ccma.profiler.actions.fitting.linear.RegionWeight;
import bratenia.utils.Strings2;
import bratenia.utils.range.Range;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A text field of weighted ppm regions such as {@code 0.5-4.5:2, 6-9:0.5}, each weight within the given span.
 */
public class WeightedRegionField extends TextField
{
	private final Range span;

	public WeightedRegionField(RegionWeight[] initial, Range span)
	{
		this.span = span;
		// The initial text is each weight's own toString, joined by ", ".
		setText(Arrays.stream(initial).map(RegionWeight::toString).collect(Collectors.joining(", ")));
	}

	/**
	 * Returns the weighted regions typed; pieces that are not weighted regions are left out.
	 */
	public RegionWeight[] getRegionWeights()
	{
		return Strings2.parseRegionWeights(getText());
	}

	/**
	 * Returns whether every piece of the text is a weighted region with a weight within the span.
	 */
	public boolean isValid()
	{
		// Counts pieces as RegionListField does, so one unparsable piece makes the text invalid.
		// Only the weights are held to the span; the region bounds are not.
		long pieces = Arrays.stream(getText().split("[,;]")).filter(p -> !p.isBlank()).count();
		RegionWeight[] weights = getRegionWeights();
		return weights.length == pieces && Arrays.stream(weights).allMatch(w -> span.contains(w.getWeight()));
	}

	/**
	 * Returns why the text is not valid, or null if it is.
	 *
	 * @param detailed whether to name the allowed weights
	 */
	public String getErrorMessage(boolean detailed)
	{
		if (isValid())
			{
				return null;
			}
		return detailed ? "Enter weighted regions such as 0.5-4.5:2, 6-9:0.5 with weights between " + span.lower() + " and "
			+ span.upper() + "." : "Enter weighted regions such as 0.5-4.5:2, 6-9:0.5.";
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
