/*
 * Checks the shipped compound library and the reader and writer for oddjob compound XML. Shipped
 * compounds are found by name through their cluster keys and loaded as alignment settings. A fresh
 * registry reads XML from a stream, chooses a reader by the root's namespace and version, and
 * returns null when there is no namespace. A library compound written with the version 3 writer
 * and read back into a new registry must keep its key, name, pH range, a peak center and a
 * transform bound.
 */
package bratenia.ccma.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.oddjob.rules.CompoundRuleSetV3;
import bratenia.utils.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The compound library and the oddjob compound/compoundlet readers and writer. */
class CompoundRegistryTest
{
	/**
	 * HEADER is appended after each document's version-specific elements.
	 */
	private static final String HEADER = "<uuid>11111111-2222-3333-4444-555555555555</uuid><lastSaveDateMs>42</lastSaveDateMs>"
		+ "<magnetFreqMHz>400</magnetFreqMHz><comment>c</comment>";
	/**
	 * CLUSTER holds one cluster with a single peak centered at 1.33 ppm with width 1.1, which the
	 * version 1 and 3 checks read back.
	 */
	private static final String CLUSTER = "<cluster><lowerTransformBoundPpm>-0.02</lowerTransformBoundPpm>"
		+ "<upperTransformBoundPpm>0.02</upperTransformBoundPpm><peak><centerPpm>1.33</centerPpm>"
		+ "<amplitudeSi>1.5</amplitudeSi><widthSw>1.1</widthSw></peak></cluster>";

	private static ChannelRule read(CompoundRegistry registry, String xml)
	{
		// The XML is passed as UTF-8 bytes. The result is whatever add read, or null when it reads
		// nothing.
		return registry.add(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void shippedLibraryLoads()
	{
		CompoundRegistry library = CompoundRegistry.getInstance();
		for (String name : new String[] { "DSS", "Formate", "L-Alanine", "L-Lactate", "Creatinine", "Citrate", "D-Glucose" })
			assertTrue(library.contains(library.getClusterKey(name)), name);
		AlignmentSettings dss = library.load(library.getClusterKey("DSS"));
		// DSS loads with four clusters, its first peak at 0.0 ppm with amplitude 9.0, and the
		// library is not busy afterwards.
		assertEquals(4, dss.getClusterCount());
		assertEquals(0.0, dss.getPeakCenter(0, 0));
		assertEquals(9.0, dss.getPeakAmplitude(0, 0));
		assertFalse(library.isBusy());
	}

	@Test
	void eachReaderReadsItsVersion()
	{
		CompoundRegistry registry = new CompoundRegistry();
		AlignmentSettings v1 = (AlignmentSettings) read(registry,
			"<compound xmlns='bratenia:oddjob:compound:1'><name>V1</name>" + HEADER + CLUSTER + "</compound>");
		// Version 1 takes the peak width from widthSw, 1.1 here.
		assertEquals(1.1, v1.getPeakWidth(0, 0));
		AlignmentSettings v3 = (AlignmentSettings) read(registry,
			"<compound xmlns='bratenia:oddjob:compound:3'><name>V3</name><solventType>D2O</solventType>" + HEADER + CLUSTER + "</compound>");
		// Version 3 also reads solventType and keeps the single peak from CLUSTER.
		assertEquals("D2O", v3.getSolventType());
		assertEquals(1, v3.getPeakCount(0));
		ChannelRule let1 = read(registry,
			"<compoundlet xmlns='bratenia:oddjob:compoundlet:1'><displayname>L1</displayname><ccid>7</ccid>" + HEADER + "</compoundlet>");
		assertEquals(7, let1.getCcid());
		ChannelRule let2 = read(registry,
			"<compound xmlns='bratenia:oddjob:compoundlet:2'><name>L2</name><numClusters>3</numClusters>" + HEADER + "</compound>");
		assertEquals(3, let2.getClusterCount());
		ChannelRule let3 = read(registry,
			"<compound xmlns='bratenia:oddjob:compoundlet:3'><name>L3</name><nucleusType>1H</nucleusType>" + HEADER + "</compound>");
		assertEquals("1H", let3.getNucleusType());
		// A version 3 compoundlet is a ChannelRule but not AlignmentSettings.
		assertFalse(let3 instanceof AlignmentSettings);
		assertNull(read(registry, "<compound><name>no namespace</name>" + HEADER + "</compound>"));
	}

	@Test
	void writeCompoundWritesV3()
	{
		CompoundRegistry library = CompoundRegistry.getInstance();
		AlignmentSettings citrate = library.load(library.getClusterKey("Citrate"));
		StringWriter text = new StringWriter();
		// The XML goes into a StringWriter so that a new registry can read it back without the
		// library instance.
		CompoundRuleSetV3.writeCompound(new XmlWriter(text), citrate);

		AlignmentSettings back = (AlignmentSettings) read(new CompoundRegistry(), text.toString());
		assertEquals(citrate.getKey(), back.getKey());
		assertEquals(citrate.getName(), back.getName());
		assertEquals(citrate.getValidPh(), back.getValidPh());
		assertEquals(citrate.getPeakCenter(1, 1), back.getPeakCenter(1, 1));
		assertEquals(citrate.getUpperTransformBound(1), back.getUpperTransformBound(1));
	}

	@Test
	void compoundNotInLibrary()
	{
		// A random uuid gives a key the library does not hold: contains is false and load returns
		// null, yet the key keeps its saved name.
		ClusterKey unknown = new ClusterKey(UUID.randomUUID(), 1L, "Saved name");
		assertFalse(CompoundRegistry.getInstance().contains(unknown));
		assertNull(CompoundRegistry.getInstance().load(unknown));
		assertEquals("Saved name", unknown.getName());
	}
}
