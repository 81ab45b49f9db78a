/*
 * Writes a small sample file holding two compounds, reads it back and applies the batch marker,
 * lock and scaling jobs directly to the profile that was read. Each job returns per-compound
 * results that are only applied through the profile's setters, so the profile changes only where
 * those results are fed back. The sample is then written again and re-read, to show that every
 * change survives the file format and touches only the chosen compound. A final step unmarks the
 * star and checks that the pin set earlier is kept.
 */
package bratenia.ccma.profiler.engine.tasks.edits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.utils.math.ComplexValue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The batch edit and lock jobs change only the chosen compounds, and the change survives writing the .cnx file. */
class BatchEditJobsTest
{
	@TempDir
	Path dir;

	/**
	 * Keys with random UUIDs, so they cannot clash with compounds in a shared registry.
	 */
	private final ClusterKey alanine = new ClusterKey(UUID.randomUUID(), 1L, "Alanine");
	private final ClusterKey lactate = new ClusterKey(UUID.randomUUID(), 2L, "Lactate");

	private Path cnx() throws Exception
	{
		// A 64-point FID decaying as exp(-i/10), enough for a valid spectrum in the file.
		ComplexValue[] fid = new ComplexValue[64];
		for (int i = 0; i < fid.length; i++)
			{
				fid[i] = new ComplexValue(Math.exp(-i / 10.0), 0);
			}
		MetaProfile profile = new MetaProfile();
		// Alanine starts at 2.0 and lactate at 4.0, with different flags on alanine.
		profile.setState(alanine, Classification.of(2.0, true, false));
		profile.setState(lactate, Classification.of(4.0, false, false));
		Path file = dir.resolve("s.cnx");
		assertTrue(CnxFiles.write(file, new SampleFile(new SampleInfo(new File("s.fid")),
			new Spectrum(new SpectrumHeader(600.0, 7200.0, 64 / 7200.0, 64, 4.7, 0.0), fid), profile)));
		return file;
	}

	@Test
	void editsReachTheFileAndOnlyTheChosenCompounds() throws Exception
	{
		Path file = cnx();
		SampleFile sample = CnxFiles.read(file);
		MetaProfile profile = sample.profile();
		List<ClusterKey> chosen = List.of(alanine);
		// Only alanine is chosen, and each job's results take effect only through setAnnotations.
		StarMarker.mark(profile, chosen, true).forEach(profile::setAnnotations);
		PinMarker.pin(profile, chosen, true).forEach(profile::setAnnotations);
		ColorMarker.color(profile, chosen, Color.RED).forEach(profile::setAnnotations);
		ConcentrationLocks.lock(profile, chosen, true).forEach(profile::setAnnotations);
		// Both compounds are scaled by 0.5, so alanine goes from 2.0 to 1.0 and lactate from 4.0
		// to 2.0.
		ConcentrationScaler.scale(profile, Set.of(alanine, lactate), 0.5).forEach(profile::setState);
		// Written back to the same file, so the re-read below sees only what the format stored.
		assertTrue(CnxFiles.write(file, sample));

		MetaProfile read = CnxFiles.read(file).profile();
		assertTrue(read.getAnnotations(alanine).isStarred());
		assertTrue(read.getAnnotations(alanine).isPinned());
		assertTrue(read.getAnnotations(alanine).isLocked());
		assertEquals(Color.RED, read.getAnnotations(alanine).getColor());
		assertFalse(read.getAnnotations(lactate).isStarred());
		assertEquals(1.0, read.getState(alanine).getValue(), 1e-12);
		// Scaling keeps alanine's automatic flag.
		assertTrue(read.getState(alanine).isAutomatic());
		assertEquals(2.0, read.getState(lactate).getValue(), 1e-12);

		// Removing the star must leave the pin that was set earlier in place.
		StarMarker.mark(read, chosen, false).forEach(read::setAnnotations);
		assertFalse(read.getAnnotations(alanine).isStarred());
		assertTrue(read.getAnnotations(alanine).isPinned());
	}
}
