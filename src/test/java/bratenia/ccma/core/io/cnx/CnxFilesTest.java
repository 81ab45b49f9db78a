/*
 * Writes a SampleFile with CnxFiles.write and reads it back with CnxFiles.read. The round trip
 * must keep the profile, the spectrum comment, its header and FID length, and the source file
 * name. Reading a file that is not a zip gives null, and writing into a plain file gives false,
 * with no exception in either case.
 */
package bratenia.ccma.core.io.cnx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.utils.math.ComplexValue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P2: a .cnx document written and read again keeps its spectrum and profiles; broken files are refused. */
class CnxFilesTest
{
	@TempDir
	Path dir;

	private static SampleFile sample()
	{
		ComplexValue[] fid = new ComplexValue[256];
		for (int i = 0; i < fid.length; i++)
		{
			// A 256-point complex exponential that decays by e every 40 points and turns 0.3 rad
			// per point, so the FID is not trivially zero.
			fid[i] = new ComplexValue(Math.exp(-i / 40.0) * Math.cos(i * 0.3), Math.exp(-i / 40.0) * Math.sin(i * 0.3));
		}
		Spectrum spectrum = new Spectrum(new SpectrumHeader(600.0, 7200.0, 256 / 7200.0, 256, 4.7, 0.0), fid);
		spectrum.setComment("hand made");
		MetaProfile profile = new MetaProfile();
		// A random cluster id makes each sample's profile key unique, so the round trip is
		// compared with equals rather than against fixed ids.
		profile.setState(new ClusterKey(UUID.randomUUID(), 1L, "Alanine"), Classification.of(1.5, false, false));
		return new SampleFile(new SampleInfo(new File("sample.fid")), spectrum, profile);
	}

	@Test
	void roundTripKeepsSpectrumAndProfile() throws Exception
	{
		Path file = dir.resolve("a.cnx");
		SampleFile written = sample();
		assertTrue(CnxFiles.write(file, written));
		SampleFile read = CnxFiles.read(file);
		assertEquals(written.profile(), read.profile());
		assertEquals("hand made", read.spectrumData().getComment());
		assertEquals(600.0, read.spectrumData().getHeader().getFrequency());
		assertEquals(256, read.spectrumData().getFid().length);
		// Only the source file name is checked, since the sample was built with the relative path
		// "sample.fid".
		assertEquals("sample.fid", read.info().getSource().getName());
	}

	@Test
	void corruptFileIsRefused() throws Exception
	{
		Path file = dir.resolve("bad.cnx");
		// A text file where a zip is expected must be refused by returning null.
		Files.writeString(file, "not a zip");
		assertNull(CnxFiles.read(file));
	}

	@Test
	void unwritableFolderFails() throws Exception
	{
		// a "folder" that is a plain file cannot be written into, even by root
		Path folder = Files.writeString(dir.resolve("ro"), "");
		// The parent path is a regular file, so the write has to fail and report false.
		assertFalse(CnxFiles.write(folder.resolve("a.cnx"), sample()));
	}
}
