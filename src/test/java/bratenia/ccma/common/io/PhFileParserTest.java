/*
 * Reads pH files through PhFileParser.parse into a map from spectrum name to PhEntry. The tests
 * cover a file where every line is good, and files where one bad or out-of-range line leaves the
 * whole result empty.
 */
package bratenia.ccma.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.common.ui.dialog.task.session.SessionAction;
import bratenia.ccma.core.csi.PhEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** pH files: entries by spectrum name; a bad line makes the file unusable. */
class PhFileParserTest
{
	@TempDir
	Path dir;

	@Test
	void readsEntries() throws IOException
	{
		// A line starting with '#' is not an entry, fields may be separated by a comma or a
		// semicolon, and the third field (uncertainty) is optional.
		Path file = Files.writeString(dir.resolve("ph.csv"), "# name, pH, uncertainty\nurine1.cnx, 6.85\nurine2.cnx; 7.10; 0.05\n");
		Map<String, PhEntry> entries = PhFileParser.parse(file, SessionAction.CANCEL, 100);
		assertEquals(2, entries.size());
		assertEquals(6.85, entries.get("urine1.cnx").getPh());
		// With no third field the tolerance is null, not zero.
		assertNull(entries.get("urine1.cnx").getTolerance());
		assertEquals(0.05, entries.get("urine2.cnx").getTolerance());
	}

	@Test
	void badLineGivesNoEntries() throws IOException
	{
		// The first line is valid, but "seven" on the second line makes the parser return no
		// entries at all.
		Path file = Files.writeString(dir.resolve("ph.csv"), "urine1.cnx, 6.85\nurine2.cnx, seven\n");
		assertTrue(PhFileParser.parse(file, SessionAction.CANCEL, 100).isEmpty());
		// 15.2 is a number but lies outside the pH range the parser accepts, so this file also
		// gives an empty map.
		Path outOfRange = Files.writeString(dir.resolve("ph2.csv"), "urine1.cnx, 15.2\n");
		assertTrue(PhFileParser.parse(outOfRange, SessionAction.CANCEL, 100).isEmpty());
	}
}
