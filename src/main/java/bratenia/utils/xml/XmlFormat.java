package bratenia.utils.xml;

import bratenia.utils.logging.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;

import org.xml.sax.SAXException;

/**
 * An XML file format: reads a document with Digester rule sets and writes it with an {@link XmlWriter}.
 * A strict format applies each rule set only to elements of its namespace; a lenient one applies the
 * rules whatever namespace the document declares.
 */
public abstract class XmlFormat
{
	/**
	 * Package-private so XmlLoader.setStrict can change it.
	 */
	boolean strict = true;

	/**
	 * Reads a document.
	 *
	 * @param source the document's input stream
	 * @return the object read, or null if the document could not be read
	 */
	public abstract Object parse(Object source);

	/** Writes the object as a document; formats that are only read refuse. */
	public void write(XmlWriter writer, Object value)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is read-only");
	}

	/**
	 * Runs the rule sets over the document with the given object at the bottom of the Digester stack.
	 *
	 * @return true if the document was read without error
	 */
	protected final boolean digest(Object source, Object root, RuleSet... rules)
	{
		Digester digester = new Digester();
		// Namespace matching needs a namespace-aware parser, so this follows strict.
		digester.setNamespaceAware(strict);
		for (RuleSet rule : rules)
		{
			// addRuleSet binds the rules to the rule set's namespace; addRuleInstances adds them
			// unbound.
			if (strict)
				digester.addRuleSet(rule);
			else
				rule.addRuleInstances(digester);
		}
		// Pushed before parsing so the rules find root at the bottom of the stack.
		digester.push(root);
		try
		{
			// A source that is not an InputStream fails the cast; that and parse errors give
			// false.
			digester.parse((InputStream) source);
			return true;
		}
		catch (IOException | SAXException | RuntimeException e)
		{
			Log.warn("XML document could not be read: " + e.getMessage());
			return false;
		}
	}
}
