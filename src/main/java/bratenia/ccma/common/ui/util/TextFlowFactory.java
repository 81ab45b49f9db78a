package bratenia.ccma.common.ui.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Makes wrapped rich text from plain text in which "[bold|some text]" marks bold parts.
 */
public final class TextFlowFactory
{
	/**
	 * Group 1 runs up to the first ']', so bold text cannot hold ']' and marks cannot nest.
	 */
	private static final Pattern BOLD = Pattern.compile("\\[bold\\|([^\\]]*)\\]");

	private TextFlowFactory()
	{
	}

	public static TextFlow create(String markup)
	{
		return new TextFlow(parse(markup).toArray(new Text[0]));
	}

	/**
	 * Splits the marked-up text into plain and bold text pieces.
	 */
	public static List<Text> parse(String markup)
	{
		List<Text> pieces = new ArrayList<>();
		Matcher m = BOLD.matcher(markup);
		int at = 0;
		while (m.find())
			{
				// The text before each mark is added even when empty. For example, "a[bold|b]"
				// gives "a", "b" and "" as three pieces.
				pieces.add(new Text(markup.substring(at, m.start())));
				Text bold = new Text(m.group(1));
				// Takes the default font's family and size at the time of the call.
				bold.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
				pieces.add(bold);
				at = m.end();
			}
		pieces.add(new Text(markup.substring(at)));
		return pieces;
	}
}
