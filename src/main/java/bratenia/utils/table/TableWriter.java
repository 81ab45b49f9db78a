package bratenia.utils.table;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a table row by row as comma- or tab-separated UTF-8 text. CSV cells holding the separator, a quote
 * or a line break are quoted; TSV cells have tabs and line breaks replaced by spaces.
 */
public final class TableWriter implements Closeable
{
	/** The separated-values formats. */
	public enum Format
	{
		CSV, TSV
	}

	private final Writer out;
	private final Format format;
	private boolean rowStarted;

	private TableWriter(Writer out, Format format)
	{
		this.out = out;
		this.format = format;
	}

	/**
	 * @param out the stream written to; closed with the writer
	 * @param format the format
	 * @param bom true to begin with a byte order mark
	 * @return a writer of a table
	 */
	public static TableWriter open(OutputStream out, Format format, boolean bom) throws IOException
	{
		TableWriter writer = new TableWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), format);
		if (bom)
			writer.out.write('\uFEFF');
		return writer;
	}

	/** Writes the next cell of the current row. */
	public void write(String cell) throws IOException
	{
		// Null becomes an empty cell.
		String text = cell == null ? "" : cell;
		// The separator goes before every cell but the row's first.
		if (rowStarted)
			out.write(format == Format.CSV ? ',' : '\t');
		// TSV has no quoting, so tabs and breaks become spaces; (?s) lets a CSV match span lines,
		// and a"b is written "a""b".
		if (format == Format.TSV)
			text = text.replaceAll("[\t\r\n]", " ");
		else if (text.matches("(?s).*[,\"\r\n].*"))
			text = '"' + text.replace("\"", "\"\"") + '"';
		out.write(text);
		rowStarted = true;
	}

	/** Ends the current row. */
	public void endRow() throws IOException
	{
		// The platform line separator: CRLF on Windows, LF elsewhere.
		out.write(System.lineSeparator());
		rowStarted = false;
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
