/*
 * Converts between a .cnx zip archive and a SampleFile. read goes through every entry once,
 * keeping the header properties, the decoded FID and each profileN.xml under its number N, and
 * builds the result only if all three kinds were found. The spectrum itself is rebuilt from the
 * header in createSpectrum. write fills one Properties object from the sample info, the spectrum
 * header and the spectrum settings, then writes the entries in turn. Profiles pass through a
 * temporary XML file in both directions, since MetaProfileLoader is called with paths. Every I/O
 * or runtime failure is logged and turned into null or false instead of being thrown.
 */
package bratenia.ccma.core.io.cnx;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.errors.read.ReadResult;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.core.model.spectrum.action.RegionDeletion;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Csi;
import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.ccma.ph.csi.Kind;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.Solvent;
import bratenia.utils.Strings2;
import bratenia.utils.logging.Log;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.range.Range;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reads and writes .cnx documents: a zip holding {@code header.properties} (spectrum and sample
 * parameters), {@code fid.bin} (the FID as {@link FidUtils#writeFid} writes it) and one metaprofile XML per
 * profile, {@code profile0.xml} being the main profile. The header also holds the sample's pH, the spectrum's
 * line shape calibration ({@link Spectrum#csi()}), its shape indicator and its region deletions (in points).
 */
public final class CnxFiles
{
	/**
	 * read matches these entry names exactly for the header and FID, and matches profile entries
	 * by this prefix plus a ".xml" suffix.
	 */
	private static final String HEADER = "header.properties";
	private static final String FID = "fid.bin";
	private static final String PROFILE = "profile";

	private CnxFiles()
	{
	}

	/**
	 * @param path a .cnx file
	 * @return its contents, or {@code null} if it is not a readable .cnx file
	 */
	public static SampleFile read(Path path)
	{
		// The header and FID stay null until their entries turn up; the completeness check after
		// the loop relies on that.
		Properties header = null;
		ComplexValue[] fid = null;
		// The TreeMap orders profiles by number, so profile0 comes first. Numbers with gaps, such
		// as 0 and 2, become list positions 0 and 1, and a repeated number keeps the later entry.
		TreeMap<Integer, MetaProfile> profiles = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path)))
		{
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				String name = entry.getName();
				// On a ZipInputStream this reads only to the end of the current entry.
				byte[] data = zip.readAllBytes();
				if (name.equals(HEADER))
				{
					header = new Properties();
					header.load(new ByteArrayInputStream(data));
				}
				else if (name.equals(FID))
				{
					fid = FidUtils.readFid(new ByteArrayInputStream(data));
				}
				else if (name.startsWith(PROFILE) && name.endsWith(".xml"))
				{
					// For "profile12.xml" (length 13) this takes substring(7, 9), which is "12". A
					// non-numeric middle such as "profileA.xml" throws NumberFormatException,
					// which the catch below turns into a null result for the whole file.
					int index = Integer.parseInt(name.substring(PROFILE.length(), name.length() - 4));
					MetaProfile profile = loadProfile(data);
					if (profile == null)
					{
						throw new IOException("unreadable profile " + name);
					}
					profiles.put(index, profile);
				}
			}
			// An FID with fewer than two values is rejected just like a missing entry.
			if (header == null || fid == null || fid.length < 2 || profiles.isEmpty())
			{
				throw new IOException("incomplete .cnx file");
			}
			return new SampleFile(SampleInfo.load(header), createSpectrum(header, fid),
				new ArrayList<>(profiles.values()));
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException is caught as well, so a malformed number or an unknown enum name in
			// the header also gives null.
			Log.warn("cannot read " + path + ": " + e);
			return null;
		}
	}

	/**
	 * @param path a .cnx file
	 * @return whether it can be read, and if not why
	 */
	public static ReadResult validate(Path path)
	{
		// The cheap checks run first. The last step parses the whole file, so validate costs as
		// much as read.
		if (!Files.exists(path))
		{
			return ReadResult.NOT_FOUND;
		}
		if (!Files.isReadable(path) || Files.isDirectory(path))
		{
			return ReadResult.NOT_READABLE;
		}
		return read(path) == null ? ReadResult.INVALID : ReadResult.SUCCESS;
	}

	/**
	 * @param path the file to write
	 * @param file the contents
	 * @return true if the file was written
	 */
	public static boolean write(Path path, SampleFile file)
	{
		Spectrum spectrum = file.spectrumData();
		SpectrumHeader h = spectrum.getHeader();
		Properties header = new Properties();
		// The sample info adds its own key first; the spectrum keys below are written into the
		// same Properties.
		file.info().store(header);
		header.setProperty("frequency", Double.toString(h.getFrequency()));
		header.setProperty("sweepWidth", Double.toString(h.getSweepWidth()));
		header.setProperty("acquisitionTime", Double.toString(h.getAcquisitionTime()));
		header.setProperty("pointCount", Double.toString(h.getPointCount()));
		header.setProperty("center", Double.toString(h.getCenter()));
		header.setProperty("reference", Double.toString(h.getReference()));
		header.setProperty("comment", spectrum.getComment());
		header.setProperty("nucleus", spectrum.getNucleusType().name());
		header.setProperty("solvent", spectrum.getSolventType().name());
		header.setProperty("ph", Double.toString(spectrum.getPh().getValue()));
		Spectrum.CsiSettings csi = spectrum.csi();
		// Stored as four space-separated values (value, factor, offset, automatic), which
		// createSpectrum splits back apart.
		header.setProperty("csi", csi.value() + " " + csi.factor() + " " + csi.offset() + " " + csi.automatic());
		header.setProperty("shapeIndicator", spectrum.getShapeIndicator().getCompound().getName());
		header.setProperty("shapeIndicatorConcentration", Double.toString(spectrum.getShapeIndicator().getConcentration().getValue()));
		// Stored as "lower - upper" pairs joined by ", ", for example "10.0 - 20.0, 35.0 - 40.0",
		// in points.
		header.setProperty("regionDeletions", spectrum.getActions().stream().filter(a -> a instanceof RegionDeletion)
			.map(a -> ((RegionDeletion) a).getRange().lower() + " - " + ((RegionDeletion) a).getRange().upper()).collect(Collectors.joining(", ")));
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path)))
		{
			// Each putNextEntry ends the previous entry, so the header, the FID and each profile
			// land in separate entries.
			zip.putNextEntry(new ZipEntry(HEADER));
			header.store(zip, "cnx");
			zip.putNextEntry(new ZipEntry(FID));
			// A false result becomes an IOException, which is logged below and makes write return
			// false.
			if (!FidUtils.writeFid(zip, spectrum.getFid()))
			{
				throw new IOException("FID not written");
			}
			List<MetaProfile> profiles = file.profiles();
			for (int i = 0; i < profiles.size(); i++)
			{
				// Profiles are numbered by list position, so the main profile is always written as
				// profile0.xml.
				zip.putNextEntry(new ZipEntry(PROFILE + i + ".xml"));
				saveProfile(profiles.get(i), zip);
			}
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			Log.warn("cannot write " + path + ": " + e);
			return false;
		}
	}

	private static Spectrum createSpectrum(Properties header, ComplexValue[] fid)
	{
		// number yields NaN for a missing key, so a header without, say, sweepWidth gives a NaN
		// field instead of an error.
		SpectrumHeader h = new SpectrumHeader(number(header, "frequency"), number(header, "sweepWidth"),
			number(header, "acquisitionTime"), number(header, "pointCount"), number(header, "center"),
			number(header, "reference"));
		Spectrum spectrum = new Spectrum(h, fid);
		spectrum.setComment(header.getProperty("comment", ""));
		// An unknown name makes valueOf throw; read catches this and rejects the file.
		spectrum.setNucleusType(Kind.valueOf(header.getProperty("nucleus", Kind.UNKNOWN.name())));
		spectrum.setSolventType(Solvent.valueOf(header.getProperty("solvent", Solvent.UNKNOWN.name())));
		if (header.containsKey("ph"))
			spectrum.setPh(new PHValue(number(header, "ph")));
		// "0.5 1.0 0.0 true" splits into four parts. A missing key splits into one empty part, and
		// any count other than four leaves the spectrum's csi untouched.
		String[] csi = header.getProperty("csi", "").split(" ");
		if (csi.length == 4)
			spectrum.setCsi(new Spectrum.CsiSettings(Double.parseDouble(csi[0]), Double.parseDouble(csi[1]),
				Double.parseDouble(csi[2]), Boolean.parseBoolean(csi[3])));
		// DSS, the default, needs no loaded registry
		String indicator = header.getProperty("shapeIndicator", CsiRegistry.DSS.getName());
		// compound is null when no registry entry has the stored name; the indicator is then left
		// as the spectrum has it, as it is when no concentration is stored.
		Csi compound = indicator.equals(CsiRegistry.DSS.getName()) ? CsiRegistry.DSS
			: CsiRegistry.getAll().stream().filter(c -> c.getName().equals(indicator)).findFirst().orElse(null);
		if (compound != null && header.containsKey("shapeIndicatorConcentration"))
			spectrum.setShapeIndicator(new Spectrum.ShapeIndicator(compound, Classification.of(number(header, "shapeIndicatorConcentration"))));
		// the region deletions are kept as actions, applied to the data made from the FID
		for (Range range : Strings2.toRangeArray(header.getProperty("regionDeletions")))
		{
			// Each deletion is added to the actions and applied at once, in the order stored.
			RegionDeletion deletion = new RegionDeletion(range);
			spectrum.getActions().add(deletion);
			deletion.apply(spectrum);
		}
		return spectrum;
	}

	private static double number(Properties header, String key)
	{
		// The "NaN" default covers missing keys; text that is not a number still throws
		// NumberFormatException.
		return Double.parseDouble(header.getProperty(key, "NaN"));
	}

	private static MetaProfile loadProfile(byte[] data) throws IOException
	{
		// The temporary file is removed in the finally block, whether loading succeeds or throws.
		Path temp = Files.createTempFile("profile", ".xml");
		try
		{
			Files.write(temp, data);
			return new MetaProfileLoader().load(temp);
		}
		finally
		{
			Files.deleteIfExists(temp);
		}
	}

	private static void saveProfile(MetaProfile profile, OutputStream out) throws IOException
	{
		Path temp = Files.createTempFile("profile", ".xml");
		try
		{
			// The profile is saved to a temporary file, whose bytes are then copied into the zip's
			// current entry. Only the input stream is closed, so the zip stays open for the next
			// entry.
			new MetaProfileLoader().save(profile, temp);
			try (InputStream in = Files.newInputStream(temp))
			{
				in.transferTo(out);
			}
		}
		finally
		{
			Files.deleteIfExists(temp);
		}
	}
}
