package bratenia.utils.xml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes XML text element by element. Elements are written inline; {@link #newLine()} breaks the line.
 * Text and attribute values are escaped; write errors are thrown as {@link UncheckedIOException}.
 */
public class XmlWriter
{
	private final Writer out;

	public XmlWriter(Writer out)
	{
		this.out = out;
	}

	/** Writes the XML declaration. */
	public void startDocument()
	{
		// Declares UTF-8, so the Writer given must encode UTF-8 to match.
		write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	public void startElement(String name)
	{
		startElement(name, null);
	}

	/** Opens an element with the given attributes (may be null or empty). */
	public void startElement(String name, Map<String, String> attributes)
	{
		// The element name is written as given, unescaped.
		write("<" + name + attributes(attributes) + ">");
	}

	public void endElement(String name)
	{
		write("</" + name + ">");
	}

	/** Writes a whole element; an empty element when the text is null. */
	public void writeElement(String name, Map<String, String> attributes, String text)
	{
		// Null text gives a self-closing element; empty text gives an open and close tag.
		write(text == null ? "<" + name + attributes(attributes) + "/>"
			: "<" + name + attributes(attributes) + ">" + escape(text) + "</" + name + ">");
	}

	/** Writes a whole element followed by a comment on it. */
	public void writeCommentedElement(String name, Map<String, String> attributes, String text, String comment)
	{
		writeElement(name, attributes, text);
		writeComment(comment);
	}

	public void writeComment(String comment)
	{
		// XML forbids "--" in a comment, so "a--b" becomes "a- -b"; comment must not be null.
		write("<!-- " + comment.replaceAll("-(?=-)", "- ") + " -->");
	}

	public void newLine()
	{
		write("\n");
	}

	public void flush()
	{
		try
		{
			out.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static String attributes(Map<String, String> attributes)
	{
		StringBuilder sb = new StringBuilder();
		if (attributes != null)
			attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
		return sb.toString();
	}

	private static String escape(String text)
	{
		// & goes first so the entities added after it are not escaped twice.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void write(String text)
	{
		try
		{
			out.write(text);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
