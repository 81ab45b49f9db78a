package bratenia.ccma.common.io;

import bratenia.ccma.common.ui.dialog.task.session.SessionAction;
import bratenia.ccma.core.csi.PhEntry;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.utils.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a pH file: one spectrum per line as "name, pH" or "name, pH, uncertainty" (comma, semicolon or tab
 * separated); blank lines and lines starting with # are skipped. A file with a bad line is not used.
 */
public final class PhFileParser
{
	private PhFileParser()
	{
	}

	/**
	 * Reads the entries of a pH file, keyed by spectrum name.
	 *
	 * @param options CANCEL if reading stops when the reading thread is interrupted
	 * @param maxEntries the most entries read
	 * @return the entries; empty if the file can't be read, has a bad line or has too many entries
	 */
	public static Map<String, PhEntry> parse(Path file, SessionAction options, int maxEntries)
	{
		// Keeps the entries in the file's line order.
		Map<String, PhEntry> entries = new LinkedHashMap<>();
		// Bytes that are not valid UTF-8 throw an IOException here, so such a file is treated as
		// unreadable.
		try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8))
			{
				String line;
				int number = 0;
				while ((line = in.readLine()) != null)
					{
						// Blank and comment lines are counted too, so the logged number matches
						// the line in the file.
						number++;
						// Interruption is checked once per line and only with CANCEL; otherwise an
						// interrupt is ignored.
						if (options == SessionAction.CANCEL && Thread.currentThread().isInterrupted())
							{
								return new LinkedHashMap<>();
							}
						String text = line.trim();
						if (text.isEmpty() || text.startsWith("#"))
							{
								continue;
							}
						PhEntry entry = parseLine(text);
						// One bad line, or one entry past maxEntries, discards everything read so
						// far; with maxEntries 0 any entry does. A repeated name replaces the
						// earlier entry and does not count again.
						if (entry == null || entries.size() >= maxEntries)
							{
								Log.warn("pH file " + file + ", line " + number + " not used: " + text);
								return new LinkedHashMap<>();
							}
						entries.put(entry.getName(), entry);
					}
			}
		catch (IOException e)
			{
				Log.warn("Cannot read pH file " + file + ": " + e);
				// A read error drops the entries read before it.
				entries.clear();
			}
		return entries;
	}

	private static PhEntry parseLine(String text)
	{
		// Separators absorb the whitespace around them, so "A ; 7.0" gives "A" and "7.0". Trailing
		// empty pieces are dropped.
		String[] parts = text.split("\\s*[,;\\t]\\s*");
		// A line starting with a separator has an empty name.
		if (parts.length < 2 || parts.length > 3 || parts[0].isEmpty())
			{
				return null;
			}
		try
			{
				double ph = Double.parseDouble(parts[1]);
				// The uncertainty is optional and null when the line has no third field.
				Double tolerance = parts.length == 3 ? Double.valueOf(parts[2]) : null;
				// A negative or NaN uncertainty fails the test and rejects the line.
				boolean valid = PHValue.RANGE.contains(ph) && (tolerance == null || tolerance >= 0);
				return valid ? new PhEntry(parts[0], ph, tolerance) : null;
			}
		catch (NumberFormatException e)
			{
				return null;
			}
	}
}
