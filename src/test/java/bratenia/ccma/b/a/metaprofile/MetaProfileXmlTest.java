/*
 * Tests MetaProfile persistence and access. Profiles holding states, shifts, windows, annotations
 * and scores round trip through MetaProfileLoader's XML. Windows round trip through XftFile, and
 * truncated or non-numeric files read as null. Location snapshots restore only one key's values.
 * State and reading walks finish over the entries present at their start, even while another
 * thread adds entries.
 */
package bratenia.ccma.b.a.metaprofile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.common.io.xft.XftFile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Profile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Metaprofile XML and .xft files: write then read, and malformed files. */
class MetaProfileXmlTest
{
	@TempDir
	Path dir;

	/**
	 * One key per test instance, with a random UUID and the backup name "Backup" that the round
	 * trip must keep.
	 */
	private final ClusterKey key = new ClusterKey(UUID.randomUUID(), 1234L, "Backup");

	@Test
	void metaProfileRoundTrip()
	{
		MetaProfile profile = new MetaProfile();
		profile.setName("test profile");
		profile.setState(key, Classification.of(2.5, true, false));
		profile.setShift(new AlignmentSpec(key, 1), ChemicalShift.create(0.01, false, true));
		profile.setValue(new AlignmentSpec(key, 0), new Profile(1.2, 1.4));
		profile.setAnnotations(key, Annotations.NONE.withStarred(true).withColor(Color.rgb(255, 0, 0)));
		profile.setScore(key, 7.0);
		MetaProfileLoader loader = new MetaProfileLoader();
		assertTrue(loader.save(profile, dir.resolve("p.xml")));

		MetaProfile read = loader.load(dir.resolve("p.xml"));
		// Equality covers everything set above; the name and the backup name are also checked on
		// their own.
		assertEquals(profile, read);
		assertEquals("test profile", read.getName());
		assertEquals("Backup", read.activeKeys().first().getBackupName());
	}

	@Test
	void xftRoundTripAndMalformedFiles() throws Exception
	{
		MetaProfile windows = new MetaProfile();
		windows.setValue(new AlignmentSpec(key, 0), new Profile(3.0, 3.1));
		windows.setValue(new AlignmentSpec(key, 2), new Profile(1.0, 1.5));
		Path xft = dir.resolve("r.xft");
		assertTrue(new XftFile().write(windows, xft));
		assertEquals(windows.snapshot(), new XftFile().read(xft).snapshot());

		// Truncated XML reads as null.
		Path broken = Files.writeString(dir.resolve("broken.xft"), "<metaprofile><compound>", StandardCharsets.UTF_8);
		assertNull(new XftFile().read(broken));
		// Well-formed XML, but the lower bound 'a' is not a number, so reading also gives null.
		Path invalid = Files.writeString(dir.resolve("invalid.xft"),
			"<metaprofile><compound backupName='x'><uuid>" + UUID.randomUUID() + "</uuid>"
				+ "<windowOverwrite cluster='0' lower='a' upper='2'/></compound></metaprofile>", StandardCharsets.UTF_8);
		assertNull(new XftFile().read(invalid));
	}

	@Test
	void locationSnapshotTakesAndRestoresOnlyItsOwnValues()
	{
		AlignmentSpec own = new AlignmentSpec(key, 0), others = new AlignmentSpec(new ClusterKey(UUID.randomUUID(), 1235L, "Other"), 0);
		MetaProfile profile = new MetaProfile();
		profile.setValue(own, new Profile(1.2, 1.4));
		profile.setValue(others, new Profile(3.0, 3.1));
		// The snapshot covers only the values of key. Restoring it keeps own at 1.2 to 1.4 and
		// does not undo the later change to others.
		Object snapshot = profile.snapshotLocation(key);
		assertEquals(new Profile(3.0, 3.1), profile.getValue(others));
		profile.setValue(others, new Profile(3.2, 3.3));
		profile.restoreLocation(snapshot);
		assertEquals(new Profile(1.2, 1.4), profile.getValue(own));
		assertEquals(new Profile(3.2, 3.3), profile.getValue(others));
	}

	@Test
	void statesAndReadingsChangedOnAnotherThreadDuringAWalk()
	{
		MetaProfile profile = new MetaProfile();
		ClusterKey other = new ClusterKey(UUID.randomUUID(), 1235L, "Other");
		for (ClusterKey k : new ClusterKey[] { key, other })
		{
			profile.setState(k, Classification.of(1.0));
			profile.setShift(new AlignmentSpec(k, 0), ChemicalShift.create(0.01));
		}
		int[] walked = new int[2];
		// Each callback adds a new entry from another thread and waits for it. Counts of 2 show
		// that each walk visited only the two entries present when it began. The 2000 + counter
		// ids keep the added keys distinct.
		profile.forEachState((k, state) -> onAnotherThread(() -> profile.setState(new ClusterKey(UUID.randomUUID(), 2000L + walked[0]++, "New"), state)));
		profile.forEachReading((spec, shift) -> onAnotherThread(() -> profile.setShift(new AlignmentSpec(other, 1 + walked[1]++), shift)));
		assertArrayEquals(new int[] { 2, 2 }, walked);
	}

	private static void onAnotherThread(Runnable change)
	{
		// Joining before returning makes each change complete while the walk is still inside its
		// callback.
		Thread thread = new Thread(change);
		thread.start();
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
