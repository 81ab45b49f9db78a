/*
 * Checks the reference set the shipped library builds for one spectrometer frequency, and that a
 * registry holding only a compoundlet builds none for that compoundlet's frequency.
 */
package bratenia.ccma.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Q3: the library's reference sets: the compounds of one spectrometer frequency that can be fitted. */
class LevelSpecTest
{
	@Test
	void referenceSetsOfTheLibrary()
	{
		CompoundRegistry library = CompoundRegistry.getInstance();
		// The shipped library gives a set only for 600 MHz. It contains DSS, holds seven
		// compounds, and a lookup at 500 finds nothing.
		LevelSpec level = CompoundRegistry.current().find(600);
		assertTrue(level.contains(library.getClusterKey("DSS")));
		assertEquals(7, level.toCompoundSet().getAll().size());
		assertEquals(7, CompoundRegistry.keys().keysOf(level, true).size());
		assertEquals(Set.of(600), Keys.indexes(true));
		assertNull(CompoundRegistry.current().find(500));

		CompoundRegistry registry = new CompoundRegistry();
		String header = "<uuid>11111111-2222-3333-4444-555555555555</uuid><lastSaveDateMs>42</lastSaveDateMs>"
			+ "<magnetFreqMHz>400</magnetFreqMHz>";
		// A single compoundlet at 400 MHz is not enough for find(400) to return a set.
		registry.add(new ByteArrayInputStream(("<compoundlet xmlns='bratenia:oddjob:compoundlet:1'><displayname>L</displayname>"
			+ header + "</compoundlet>").getBytes(StandardCharsets.UTF_8)));
		assertNull(registry.find(400));
	}
}
