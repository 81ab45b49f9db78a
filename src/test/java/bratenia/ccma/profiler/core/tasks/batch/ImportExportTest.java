/*
 * Checks import and export tasks against a Profiler host that each test opens in a fresh temporary
 * folder and closes afterwards. Imports are run directly and compared with a copy of the profile
 * taken beforehand, which also lets undo be checked for equality. Exports are written into the
 * temporary folder and read back, either as text lines or through an XML loader that uses the same
 * compound rules as the library. The host's profile field is shared by every test and refers to
 * the live profile, so every task run changes what it holds.
 */
package bratenia.ccma.profiler.core.tasks.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.io.oddjob.beans.CompoundData;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.oddjob.rules.CompoundRuleSetV3;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.profiler.ProfilerFixture;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.Task;
import bratenia.utils.xml.XmlFormat;
import bratenia.utils.xml.XmlLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Profiler's import and export of profiles, compound packs, the compound table and concentrations. */
class ImportExportTest
{
	@TempDir
	Path dir;

	private BatchContext host;
	/**
	 * The host's live profile; tests compare it with copies made through the MetaProfile copy
	 * constructor.
	 */
	private MetaProfile profile;

	@BeforeEach
	void open() throws Exception
	{
		// A new host per test, so an edit in one test cannot carry over into another.
		host = ProfilerFixture.open(dir);
		profile = host.getMetadata().getMetaProfile();
	}

	@AfterEach
	void close() throws Exception
	{
		ProfilerFixture.close(host);
	}

	/** Reads compound files as the library does. */
	static final class CompoundFormat extends XmlFormat
	{
		/**
		 * Parses a compound file with CompoundRuleSetV3, the same rule set the library uses.
		 */
		@Override
		public Object parse(Object source)
		{
			List<CompoundData> found = new ArrayList<>();
			// Yields the parsed compound only when digesting succeeds and exactly one compound was
			// found, otherwise null, so a file holding zero or several compounds is treated as
			// unreadable.
			return digest(source, found, new CompoundRuleSetV3()) && found.size() == 1 ? found.get(0) : null;
		}
	}

	@Test
	void importMergesAMetaprofileFileUndoably() throws Exception
	{
		ClusterKey key = profile.activeKeys().first();
		// A separate profile with one state and one cluster shift, saved to a file and then merged
		// into the host's profile.
		MetaProfile other = new MetaProfile();
		other.setState(key, Classification.of(7.5));
		other.setShift(new AlignmentSpec(key, 0), ChemicalShift.create(0.003));
		Path file = dir.resolve("other.xft");
		assertTrue(new MetaProfileLoader().save(other, file));
		int count = profile.activeCount();
		// Copy of the profile before the import, used to show that undo restores every value.
		MetaProfile before = new MetaProfile(profile);

		Task task = ImportMetaProfileTask.create(host, file);
		task.run();
		assertEquals(7.5, profile.getState(key).getValue(), 1e-12);
		assertEquals(0.003, profile.getShift(new AlignmentSpec(key, 0)).getValue(), 1e-12);
		// The merge changes values of a compound that is already active, so the number of active
		// compounds stays the same.
		assertEquals(count, profile.activeCount());
		task.createUndoTask().run();
		assertEquals(before, profile);
	}

	@Test
	void importTakesTheProfileOfASampleFile() throws Exception
	{
		ClusterKey key = profile.activeKeys().first();
		double conc = profile.getState(key).getValue();
		// The concentration is tripled first so that re-reading the sample file must visibly bring
		// back the stored value.
		Checks.run(() -> profile.setState(key, Classification.of(conc * 3)));
		new ImportMetaProfileFileTask(host, dir.resolve("sample.cnx")).run();
		assertEquals(conc, profile.getState(key).getValue(), 1e-12);
	}

	@Test
	void importOfAFileThatIsNotAMetaprofileIsRefused() throws Exception
	{
		// A plain text file with the metaprofile extension; the extension alone must not get it
		// accepted.
		Path file = Files.writeString(dir.resolve("notes.xft"), "not a metaprofile");
		MetaProfile before = new MetaProfile(profile);
		Task task = ImportMetaProfileTask.create(host, file);
		// The task throws IllegalStateException, marks itself cancelled and leaves the profile
		// equal to the copy taken before.
		assertThrows(IllegalStateException.class, task::run);
		assertTrue(task.isCancelled());
		assertEquals(before, profile);
	}

	@Test
	void packsAreReadBackAsTheLibraryReadsThem() throws Exception
	{
		Path pack = Files.createDirectory(dir.resolve("pack"));
		new ExportProfiledPackTask(host).write(pack);
		// The pack's index lists one file name per active compound, which the assertion on its
		// size checks.
		List<String> names = Files.readAllLines(pack.resolve("index.txt"));
		assertEquals(profile.activeCount(), names.size());
		CompoundData first = (CompoundData) new XmlLoader<>(CompoundFormat.class).load(pack.resolve(names.get(0)));
		assertTrue(first.getNumClusters() > 0);

		// with profiled centres, a shifted cluster's peaks move by its shift
		ClusterKey key = CompoundRegistry.getInstance().getClusterKey(first.getUuid());
		Checks.run(() -> profile.setShift(new AlignmentSpec(key, 0), ChemicalShift.create(0.01)));
		Path centres = Files.createDirectory(dir.resolve("centres"));
		// Exporting with profiled centres writes each peak at its position plus the cluster's
		// shift, so a shift of 0.01 ppm should move the first peak by about 0.01 ppm.
		new ExportProfiledCentersTask(host).write(centres);
		CompoundData moved = (CompoundData) new XmlLoader<>(CompoundFormat.class).load(centres.resolve(names.get(0)));
		double before = first.getClusters().get(0).getPeaks().get(0).getCenterPpm();
		assertEquals(before + 0.01, moved.getClusters().get(0).getPeaks().get(0).getCenterPpm(), 1e-3);
		assertNotEquals(before, moved.getClusters().get(0).getPeaks().get(0).getCenterPpm());
	}

	@Test
	void exportToAFolderThatCannotBeWrittenFails() throws Exception
	{
		// A plain file standing where a folder is expected, so neither the pack nor a file beneath
		// it can be created and both writes must throw IOException.
		Path notAFolder = Files.writeString(dir.resolve("file"), "");
		assertThrows(IOException.class, () -> new ExportProfiledPackTask(host).write(notAFolder));
		assertThrows(IOException.class, () -> new ExportConcentrationsTask(host, false).write(notAFolder.resolve("c.csv")));
	}

	@Test
	void concentrationsAndTableAreWrittenAsCsvAndTsv() throws Exception
	{
		ClusterKey key = profile.activeKeys().first();
		Path csv = dir.resolve("conc.csv");
		new ExportConcentrationsTask(host, false).write(csv);
		List<String> lines = Files.readAllLines(csv);
		assertEquals("Compound,Compound ID,Concentration (mmol/L)", lines.get(0));
		// One row per active compound plus the header row.
		assertEquals(profile.activeCount() + 1, lines.size());
		// A name containing a comma must be quoted, so the first data row then starts with a quote
		// character; otherwise it starts with the name itself.
		assertTrue(lines.get(1).startsWith(key.getName().contains(",") ? "\"" : key.getName()));

		Path tsv = dir.resolve("conc.tsv");
		// With the flag set the export is tab-separated and holds one header line and one row for
		// the sample, whose first value is the first active compound's concentration.
		new ExportConcentrationsTask(host, true).write(tsv);
		lines = Files.readAllLines(tsv);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).startsWith("Sample\t"));
		assertTrue(lines.get(1).startsWith("sample\t" + profile.getState(key).getValue()));

		Path table = dir.resolve("table.csv");
		new ExportCompoundTableTask(host).write(table);
		lines = Files.readAllLines(table);
		// The table export writes one line per row of the visible compound table plus a header.
		assertEquals(host.getTable().getItems().size() + 1, lines.size());
	}
}
