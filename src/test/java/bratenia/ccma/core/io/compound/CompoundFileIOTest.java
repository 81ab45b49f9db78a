/*
 * Writes CompoundRecord cards in the .xmc format through CompoundFileIO and reads them back. A
 * written card must read back with the same fields. A missing, truncated or malformed file, a
 * weight that is not a number, or a document type declaration reads as null. XmlWriter's comments
 * must stay parseable by the standard DOM parser.
 */
package bratenia.ccma.core.io.compound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.ph.csi.MolecularWeight;

import bratenia.utils.xml.XmlWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** The .xmc format: a card written and read back keeps its fields; bad files read as null. */
class CompoundFileIOTest
{
	@TempDir
	Path dir;

	@Test
	void writtenCardReadsBackTheSame()
	{
		CompoundRecord card = CompoundRecord.create(1001L, "L-Alanine", "(2S)-2-aminopropanoic acid", "an amino acid",
			"alanine.mol", "C3H7NO2", new MolecularWeight(89.0932), "56-41-7", null, null, null,
			"InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1", "C[C@@H](C(=O)O)N", null, false);
		Path file = dir.resolve("alanine.xmc");
		// write reports success as a boolean, and read returns the record, or null when the file
		// cannot be used.
		assertTrue(new CompoundFileIO().write(card, file));
		CompoundRecord read = new CompoundFileIO().read(file);
		assertEquals(1001L, read.getCcid());
		assertEquals("L-Alanine", read.getCommonName());
		assertEquals(card.getIupacName(), read.getIupacName());
		assertEquals("alanine.mol", read.getStructureFile());
		assertEquals("C3H7NO2", read.getMolecularFormula());
		assertEquals(card.getMolecularWeight(), read.getMolecularWeight());
		assertEquals("56-41-7", read.getPrimaryCasNumber());
		assertEquals(card.getInchiString(), read.getInchiString());
		assertEquals(card.getSmilesCode(), read.getSmilesCode());
		assertEquals("an amino acid", read.getDescription());
	}

	@Test
	void cardWithoutNameIsNoRecord()
	{
		// An empty common name makes create return null rather than a record.
		assertNull(CompoundRecord.create(1L, "", null, null, null, "H2O", new MolecularWeight(18.015), null, null, null,
			null, null, null, null, false));
	}

	@Test
	void missingOrMalformedFilesReadAsNull() throws Exception
	{
		assertNull(new CompoundFileIO().read(dir.resolve("missing.xmc")));
		// The XML stops inside the ccid element, so the document is not well formed.
		Path broken = Files.writeString(dir.resolve("broken.xmc"), "<metaCompound xmlns=\"bratenia:oddjob:metacompound:2\"><ccid>12");
		assertNull(new CompoundFileIO().read(broken));
		// The XML is well formed, but "heavy" cannot be read as a molecular weight, so the card is
		// refused.
		Path badWeight = Files.writeString(dir.resolve("weight.xmc"), "<metaCompound xmlns=\"bratenia:oddjob:metacompound:2\">"
			+ "<ccid>5</ccid><names><common>X</common></names><molecularWeightU>heavy</molecularWeightU></metaCompound>");
		assertNull(new CompoundFileIO().read(badWeight));
		// Apart from the DOCTYPE, this card has an id, a name, a formula and a weight; the
		// declaration alone must make read return null.
		Path doctype = Files.writeString(dir.resolve("doctype.xmc"), "<!DOCTYPE metaCompound><metaCompound xmlns=\"bratenia:oddjob:metacompound:2\">"
			+ "<ccid>5</ccid><names><common>X</common></names><molecularFormula>H2O</molecularFormula><molecularWeightU>18</molecularWeightU></metaCompound>");
		assertNull(new CompoundFileIO().read(doctype), "a document type declaration is refused");
	}

	@Test
	void commentsWithRunsOfHyphensStayWellFormed() throws Exception
	{
		StringWriter out = new StringWriter();
		XmlWriter xml = new XmlWriter(out);
		xml.startElement("card");
		// XML does not allow "--" inside a comment or a comment ending in "-", and this text has
		// runs of 3 and 4 hyphens and ends in one.
		xml.writeComment("a---b----c-");
		xml.endElement("card");
		// parse throws on a malformed document, so the test passes only if the written comment is
		// well formed.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(out.toString())));
	}
}
