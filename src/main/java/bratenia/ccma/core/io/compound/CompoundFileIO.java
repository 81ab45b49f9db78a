package bratenia.ccma.core.io.compound;

import bratenia.ccma.b.a.k.metacompound.MetaCompoundXml;
import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.utils.logging.Log;
import bratenia.utils.xml.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.digester3.Digester;

/**
 * Reads and writes reference card ({@code .xmc}) files in the MetaCompound XML format.
 */
public final class CompoundFileIO
{
	/**
	 * Reads a card file.
	 *
	 * @return the card, or null if the file cannot be read, is not a card file or lacks the CCID or name
	 */
	public CompoundRecord read(Path file)
	{
		try (InputStream in = Files.newInputStream(file))
		{
			// try-with-resources closes the stream here, because read(in, file) never closes it.
			return read(in, file);
		}
		catch (IOException e)
		{
			Log.warn("cannot read reference card " + file + ": " + e);
			return null;
		}
	}

	/**
	 * Reads a card from a stream, such as a card of the shipped compound library.
	 *
	 * @param file the card's name in warnings
	 * @return the card, or null if the stream is not a card or lacks the CCID or name
	 */
	public CompoundRecord read(InputStream in, Object file)
	{
		Digester digester = new Digester();
		// The rule set is matched with namespaces.
		digester.setNamespaceAware(true);
		digester.addRuleSet(new MetaCompoundXml());
		CompoundRecord.Builder builder = new CompoundRecord.Builder();
		// The builder is the root object the rules fill. It is built only after the parse has
		// finished without error.
		digester.push(builder);
		try
		{
			// The feature is set before parse, and a document with a DOCTYPE then fails to parse.
			// A parser that lacks the feature throws too, which also ends as null.
			digester.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			digester.parse(in);
		}
		catch (Exception e)
		{
			Log.warn("cannot read reference card " + file + ": " + e);
			return null;
		}
		CompoundRecord record = builder.build();
		// A card needs a CCID of at least 0 and a non-empty name. A document that parses but lacks
		// either is still rejected.
		if (record.getCcid() < 0 || record.getCommonName().isEmpty())
		{
			Log.warn("not a reference card (no CCID or name): " + file);
			return null;
		}
		return record;
	}

	/**
	 * Writes the card to the file, replacing it.
	 *
	 * @return true if the file was written
	 */
	public boolean write(CompoundRecord record, Path file)
	{
		// Opening the writer replaces any existing file.
		try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8))
		{
			XmlWriter xml = new XmlWriter(out);
			xml.startDocument();
			MetaCompoundXml.writeMetaCompound(xml, record);
			xml.newLine();
			// The writer is closed after this return value is set. If closing throws, the catch
			// still runs and the method returns false.
			return true;
		}
		catch (Exception e)
		{
			Log.warn("cannot write reference card " + file + ": " + e);
			return false;
		}
	}
}
