/*
 * Reads a restraints table of seven rows, each a compound name, a cluster index, a lower bound and
 * an upper bound, and checks which rows survive and how the rejected rows are reported.
 */
package bratenia.ccma.ph.csi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.spec.CompoundRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The .tsv restraints reader: good rows are read, bad rows skipped and reported. */
class ProfileTsvTest
{
	@Test
	void readsGoodRowsAndReportsBadOnes(@TempDir Path dir) throws Exception
	{
		Path tsv = Files.writeString(dir.resolve("r.tsv"), String.join("\n",
			"L-Alanine\t0\t1.44\t1.50",
			"Citrate\t1\t2.62\t2.70",
			"L-Alanine\t1\tx\t3.8",
			"L-Lactate\t0\t1.40\t1.30",
			"Unobtainium\t0\t1.0\t2.0",
			"Formate\t3\t8.4\t8.5",
			"Formate\t0\t8.4"));
		List<String> errors = new ArrayList<>();
		SortedMap<AlignmentSpec, Profile> rows = Profile.readTsv(tsv, null, errors);

		assertEquals(2, rows.size());
		AlignmentSpec alanine = new AlignmentSpec(CompoundRegistry.getInstance().getClusterKey("L-Alanine"), 0);
		assertEquals(new Profile(1.44, 1.50), rows.get(alanine));
		assertEquals(5, errors.size());
		assertEquals("r.tsv line 4: lower bound above upper bound", errors.get(1));
		// A missing file gives null, even when no error list is passed.
		assertNull(Profile.readTsv(dir.resolve("missing.tsv"), null, null));
	}
}
