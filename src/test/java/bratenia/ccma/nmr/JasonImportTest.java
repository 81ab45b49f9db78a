/*
 * Writes small spectrum files with a known frequency, sweep width, size and reference, in JSON and
 * in HDF5 form, reads them back through the two builders and checks the results against the
 * constants. decay makes both files' points, json and writeHdf5 build the files, and assertRead
 * holds the checks they share. json and writeHdf5 are public so other tests can open the same
 * data. The home property and the zero fill are set once before all tests, so a read spectrum has
 * exactly the file's points.
 */
package bratenia.ccma.nmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.keys.ImportDefaults;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.nmr.fidimport.JsonNmrFidSource;
import bratenia.ccma.nmr.jason.reader.JasonSpectrumReader;
import bratenia.ccma.ph.csi.Kind;
import bratenia.ccma.ph.csi.RangeUnit;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JASON spectra (.jjj JSON and .jjh5 HDF5) of a known frequency, sweep width and size read into spectra. */
public class JasonImportTest
{
    private static final int POINTS = 1024;
    /** jhdf 0.9.4 writes groups holding only attributes unreadably; each gets this small dataset. */
    private static final String FILLER = "filler";
    /**
     * Spectrometer frequency, sweep width in Hz, and the reference line's offset in Hz and its
     * shift in ppm; every file carries these values and every read spectrum must show them.
     */
    private static final double SF = 600.13, SW = 7211.54, RFL = 3000, RFP = 0;

    @TempDir
    Path dir;

    @BeforeAll
    static void home() throws IOException
    {
        // The home property points at a new temporary folder before the setting is stored, so the
        // stored setting lands there.
        System.setProperty("bratenia.home", Files.createTempDirectory("jason").toString());
        // the file's own points: the Varian import does not zero fill them
        Config.put(ImportDefaults.AGILENT_FID_ZERO_FILL, 1);
    }

    private static double[] decay(boolean imaginary)
    {
        double[] y = new double[POINTS];
        for (int i = 0; i < POINTS; i++)
            y[i] = Math.exp(-i / 100.0) * (imaginary ? Math.sin(0.3 * i) : Math.cos(0.3 * i));
        return y;
    }

    private static void assertRead(Spectrum s)
    {
        assertEquals(SF, s.getFrequency(), 1e-9);
        assertEquals(SW, s.getSweepWidth(), 1e-9);
        assertEquals(POINTS, s.size());
        assertEquals(Kind.H1, s.getNucleusType());
        // Varian referencing: the reference line (RFP, 0 ppm) lies RFL Hz from the right edge
        assertEquals(POINTS - RFL / SW * POINTS, s.convert(RangeUnit.PPM, RangeUnit.PTS, 0), 1e-6);
    }

    /** A JASON JSON spectrum (a Varian FID with its procpar) of the test's decay, with or without its sweep width. */
    public static String json(boolean withSweepWidth)
    {
        // Leaving out SW gives the file that must fail to build.
        String specInfo = "\"SpectrometerFrequencies\":[" + SF + "]," + (withSweepWidth ? "\"SW\":[" + SW + "]," : "")
            + "\"OrigFileFormat.str\":\"VnmrJ\",\"OrigFilename.filename.str\":\"fid\",\"SpectrumTypeExt\":[0],"
            + "\"Nucleides\":[{\"Isotope\":1,\"Name\":\"H\"}],"
            + "\"OriginalParameters\":{\"procpar\":{\"nt\":16,\"rfl\":" + RFL + ",\"rfp\":" + RFP + "}}";
        // DataPoints is an array of two arrays: the real points, then the imaginary points.
        String points = "[" + Arrays.toString(decay(false)) + "," + Arrays.toString(decay(true)) + "]";
        return "{\"NMR\":{\"NMRData\":[{\"nDim\":1,\"RawData\":{\"SpecInfo\":{" + specInfo + "},\"DataPoints\":" + points
            + "},\"SpecInfo\":{\"SpectrumTypeExt\":[0],\"OrigFilename\":\"fid\",\"Nucleides\":[{\"Name\":\"H\"}]},"
            + "\"DataPoints\":" + points + "}]}}";
    }

    @Test
    void jsonFile() throws IOException
    {
        Path file = Files.writeString(dir.resolve("a.jjj"), json(true));
        assertRead(JsonNmrFidSource.createBuilder().build(file));
        String fidOnly = json(true);
        // Cutting at the last DataPoints key drops only the top-level points and keeps the raw
        // points and the top-level SpecInfo; that file must still read to the same spectrum.
        fidOnly = fidOnly.substring(0, fidOnly.lastIndexOf(",\"DataPoints\"")) + "}]}}";
        assertRead(JsonNmrFidSource.createBuilder().build(Files.writeString(dir.resolve("fid.jjj"), fidOnly)));
        Path broken = Files.writeString(dir.resolve("b.jjj"), json(false));
        // Without SW, building throws an IOException.
        assertThrows(IOException.class, () -> JsonNmrFidSource.createBuilder().build(broken));
        // A document cut off mid-way makes open return null instead of throwing.
        assertNull(JsonNmrFidSource.open(Files.writeString(dir.resolve("c.jjj"), "{\"NMR\":{\"NMRData\":[{\"nDim\":1")));
    }

    /** Writes a JASON HDF5 spectrum (a Varian FID with its procpar) of the test's decay, as the Processor opens it. */
    public static void writeHdf5(Path file) throws IOException
    {
        writeHdf5(file, null);
    }

    /** As {@link #writeHdf5(Path)}; with delays, the parameters are a Bruker acqus set holding them. */
    static void writeHdf5(Path file, double[] delays) throws IOException
    {
        try (WritableHdfFile hdf = HdfFile.write(file))
        {
            // The groups follow the JSON layout: document, NMR, NMRData and entry 0, which holds
            // RawData with SpecInfo and DataPoints, plus its own SpecInfo.
            WritableGroup data = hdf.putGroup("JasonDocument").putGroup("NMR").putGroup("NMRData").putGroup("0");
            WritableGroup raw = data.putGroup("RawData");
            raw.putAttribute("nDim", 1);
            WritableGroup info = raw.putGroup("SpecInfo");
            info.putAttribute("SW", new double[] { SW });
            info.putAttribute("SpectrometerFrequencies", new double[] { SF });
            info.putAttribute("SpectrumTypeExt", new int[] { 0 });
            WritableGroup nucleus = info.putGroup("Nucleides").putGroup("0");
            nucleus.putAttribute("Isotope", 1);
            nucleus.putAttribute("Name", "H");
            nucleus.putDataset(FILLER, new double[1]);
            // With delays, the parameter group is named acqus and holds them as D; without delays
            // it is named procpar.
            WritableGroup procpar = info.putGroup("OriginalParameters").putGroup(delays == null ? "procpar" : "acqus");
            if (delays != null)
                procpar.putAttribute("D", delays);
            procpar.putAttribute("rfl", RFL);
            procpar.putAttribute("rfp", RFP);
            procpar.putDataset(FILLER, new double[1]);
            WritableGroup top = data.putGroup("SpecInfo");
            top.putAttribute("SpectrumTypeExt", new int[] { 0 });
            top.putDataset(FILLER, new double[1]);
            WritableGroup points = raw.putGroup("DataPoints");
            // Datasets 0 and 1 hold the real and the imaginary points.
            points.putDataset("0", decay(false));
            points.putDataset("1", decay(true));
        }
    }

    @Test
    void hdf5File() throws IOException
    {
        Path file = dir.resolve("a.jjh5");
        writeHdf5(file);
        assertRead(JasonSpectrumReader.createBuilder().build(file));
    }

    @Test
    void hdf5BrukerDelaysAndUnreadableFiles() throws IOException
    {
        Path bruker = dir.resolve("bruker.jjh5");
        writeHdf5(bruker, new double[] { 0, 1.5, 0.002 });
        // D is {0, 1.5, 0.002}, and the relaxation delay read back must be 1.5, the entry at index
        // 1.
        assertEquals(1.5, JasonSpectrumReader.open(bruker).getRelaxationDelay());
        Path empty = dir.resolve("empty.jjh5");
        try (WritableHdfFile hdf = HdfFile.write(empty))
        {
            // A file that has the document group but no spectrum must make open return null.
            hdf.putGroup("JasonDocument").putDataset(FILLER, new double[1]);
        }
        assertNull(JasonSpectrumReader.open(empty));
    }
}
