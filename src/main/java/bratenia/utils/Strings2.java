package bratenia.utils;

import bratenia.ccma.profiler.actions.fitting.linear.RegionWeight;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

/**
 * String helpers: blank checks, message formatting, log banners, wrapping and cutting.
 */
public final class Strings2
{
	private static final int BANNER_WIDTH = 80;
	/**
	 * A '{' followed by a digit marks an NLS message, and any such pattern goes to NLS.bind, so
	 * '%' conversions in it are left as they are.
	 */
	private static final Pattern MESSAGE_ARG = Pattern.compile("\\{\\d");
	/**
	 * Two numbers, each optionally negative, joined by '-' with optional spaces, as in "4.6 -
	 * 4.8", "-1-2" or ".5-1."; exponents are not read.
	 */
	private static final Pattern RANGE = Pattern.compile("\\s*(-?(?:\\d+\\.?\\d*|\\.\\d+))\\s*-\\s*(-?(?:\\d+\\.?\\d*|\\.\\d+))\\s*");
	/**
	 * An unsigned number such as "2", "0.5" or ".5"; a sign or an exponent makes the piece
	 * unreadable.
	 */
	private static final Pattern WEIGHT = Pattern.compile("\\s*\\d*\\.?\\d+\\s*");

	private Strings2()
	{
	}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/** @return true for null, empty or whitespace-only text */
	public static boolean isBlank(String s)
	{
		return s == null || s.isBlank();
	}

	public static boolean containsIgnoreCase(String text, String part)
	{
		return text.toLowerCase().contains(part.toLowerCase());
	}

	/**
	 * Fills a message's {0}, {1}... placeholders, or, for a pattern without them, its
	 * {@link String#format} conversions.
	 */
	public static String format(String pattern, Object... args)
	{
		return MESSAGE_ARG.matcher(pattern).find() ? NLS.bind(pattern, args) : String.format(pattern, args);
	}

	/** A log banner line of '=' with the title in its middle (a plain line for null). */
	public static String banner(String title)
	{
		return framed(title, '=');
	}

	/** A line of {@code ch} with the text in its middle (a plain line for null or empty text). */
	public static String framed(String text, char ch)
	{
		String middle = isNullOrEmpty(text) ? "" : " " + text + " ";
		// Each side keeps at least two characters. For "Start" the middle is 7 long, giving left
		// 36 and right 37, 80 in all; a middle over 76 characters makes the line longer than 80.
		int left = Math.max(2, (BANNER_WIDTH - middle.length()) / 2);
		int right = Math.max(2, BANNER_WIDTH - middle.length() - left);
		return String.valueOf(ch).repeat(left) + middle + String.valueOf(ch).repeat(right);
	}

	/**
	 * Cuts the text to at most {@code maxLength} characters, the last three being "..." when
	 * {@code ellipsis} is set and the text was cut.
	 */
	public static String truncate(String text, int maxLength, boolean ellipsis)
	{
		if (text == null || text.length() <= maxLength)
			return text;
		return ellipsis ? text.substring(0, Math.max(0, maxLength - 3)) + "..." : text.substring(0, maxLength);
	}

	/**
	 * Wraps the text at spaces into lines of at most {@code width} characters (longer words stay
	 * whole), keeping its own line breaks; beyond {@code maxLines} lines the rest becomes "...".
	 */
	public static String wrap(String text, int width, int maxLines)
	{
		List<String> lines = new ArrayList<>();
		// The -1 limit keeps trailing empty paragraphs, so a text ending in "\n" still ends in an
		// empty line.
		for (String paragraph : text.split("\n", -1))
		{
			StringBuilder line = new StringBuilder();
			// An empty paragraph gives one empty word, so blank lines are kept; a word longer than
			// width ends up alone on its line.
			for (String word : paragraph.split(" +"))
			{
				if (line.length() > 0 && line.length() + 1 + word.length() > width)
				{
					lines.add(line.toString());
					line.setLength(0);
				}
				line.append(line.length() > 0 ? " " : "").append(word);
			}
			lines.add(line.toString());
		}
		if (lines.size() > maxLines)
		{
			lines = new ArrayList<>(lines.subList(0, maxLines));
			// The marker is appended to the last kept line and may push it past width.
			lines.set(maxLines - 1, lines.get(maxLines - 1) + " ...");
		}
		return String.join("\n", lines);
	}

	/**
	 * Splits the text at the separator and returns where each piece starts, so that
	 * {@code text.substring(0, split(text, sep).get(n))} keeps the first n pieces.
	 */
	public static List<Integer> split(String text, String separator)
	{
		List<Integer> starts = new ArrayList<>();
		starts.add(0);
		// The search resumes after each separator, so matches never overlap: "a,b,c" with ","
		// gives [0, 2, 4].
		for (int at = text.indexOf(separator); at >= 0; at = text.indexOf(separator, at + separator.length()))
			starts.add(at + separator.length());
		return starts;
	}

	/** The ranges of a list such as "4.6 - 4.8, 9.0 - 9.5" (pieces separated by ',' or ';'); unreadable pieces are skipped. */
	public static Range[] toRangeArray(String text)
	{
		List<Range> ranges = new ArrayList<>();
		for (String piece : (text == null ? "" : text).split("[,;]"))
		{
			Matcher m = RANGE.matcher(piece);
			// The ends are ordered, so "5 - 3" gives the range 3 to 5.
			if (m.matches())
				ranges.add(new Range(Math.min(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))),
					Math.max(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)))));
		}
		return ranges.toArray(new Range[0]);
	}

	/** The region weights of a list such as "0.5 - 4.5 : 2, 6 - 9 : 0.5" (pieces separated by ',' or ';'); unreadable pieces are skipped. */
	public static RegionWeight[] parseRegionWeights(String text)
	{
		List<RegionWeight> weights = new ArrayList<>();
		for (String piece : (text == null ? "" : text).split("[,;]"))
		{
			String[] parts = piece.split(":");
			// Pieces without exactly one ':' are skipped; with ',' and ';' already split off, the
			// region holds at most one range.
			Range[] region = parts.length == 2 ? toRangeArray(parts[0]) : new Range[0];
			if (region.length == 1 && WEIGHT.matcher(parts[1]).matches())
				weights.add(new RegionWeight(region[0], Double.parseDouble(parts[1].trim())));
		}
		return weights.toArray(new RegionWeight[0]);
	}
}
