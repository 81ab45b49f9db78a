/*
 * Checks the FID import settings kept in the preferences: their defaults, a write followed by a
 * read, how the phasing flags are stored, and that opening a file applies the stored zero fill and
 * line broadening. The first two tests point the home property at a new temporary folder before
 * anything else, and the third sets it to the temporary folder it writes its files into. So the
 * preferences each test reads are only the ones it wrote. The last test opens the same data
 * through the JSON builder and the HDF5 builder, using files made by JasonImportTest's helpers.
 */
package bratenia.ccma.nmr.fidimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.keys.ImportDefaults;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.processing.baseline.BaselineSettings;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings.BaselineCorrection;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.nmr.fid.conversion.source.SpectrumBuilder;
import bratenia.ccma.nmr.jason.reader.JasonSpectrumReader;
import bratenia.ccma.nmr.JasonImportTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Varian FID import settings written to and read back from the preferences, and applied to an opened Varian spectrum. */
class VarianFidPrefsTest
{
    @Test
    void settingsRoundTrip() throws Exception
    {
        System.setProperty("bratenia.home", Files.createTempDirectory("varian").toString());
        ConversionSettings defaults = VarianFidPrefs.getInstance().createDefaultSettings();
        assertEquals(2, defaults.getZeroFill());
        assertEquals(BaselineType.SPLINE, defaults.getBaselineCorrection().getType());

        // The read-back below checks zero fill 4, line broadening 1.2 and shim correction 0.5,
        // checks that water suppression, the DSS reference and overwrite are on, and checks that
        // DC correction is off.
        ConversionSettings chosen = new ConversionSettings(false, true, true, false, 4, true, false,
            new BaselineCorrection(BaselineType.SPLINE, Map.of("spline.num.bp.windows", 24)), 0.5, 1.2, true,
            Map.of("agilent.fid.data.import.phasing", "true", "agilent.fid.data.zerophase.only", "false"));
        VarianFidPrefs.getInstance().writeSettings(chosen);
        ConversionSettings read = VarianFidPrefs.getInstance().readSettings();
        assertEquals(4, read.getZeroFill());
        assertEquals(1.2, read.getLineBroadening());
        assertEquals(0.5, read.getShimCorrection());
        assertTrue(read.isWaterSuppression() && read.isReferenceDss() && read.isOverwrite());
        assertFalse(read.isDcCorrection());
        assertEquals("spline.num.bp.windows=24", BaselineSettings.toSettingsString(read.getBaselineCorrection().getSettings()));
        // auto phasing together with vnmr phasing is invalid: vnmr phasing wins
        assertFalse(read.isAutoPhasing());
        assertEquals("true", read.getOptions().get("agilent.fid.data.import.phasing"));
        assertEquals("false", read.getOptions().get("agilent.fid.data.zerophase.only"));
    }

    @Test
    void phasingFlagsSurviveAReadAndWriteBack() throws Exception
    {
        System.setProperty("bratenia.home", Files.createTempDirectory("varian").toString());
        Config.put(ImportDefaults.AGILENT_FID_PHASING_AUTO, false);
        Config.put(ImportDefaults.AGILENT_FID_PHASING_VNMR, true);
        // Reading the settings and writing them back unchanged must keep the stored phasing flag
        // on.
        VarianFidPrefs.getInstance().writeSettings(VarianFidPrefs.getInstance().readSettings());
        assertTrue(Config.getBoolean(ImportDefaults.AGILENT_FID_PHASING_VNMR));

        // A zero-phase-only option of "true" must be stored as the zero-only auto phasing flag,
        // and the other phasing flag must be cleared.
        ConversionSettings zeroOnly = new ConversionSettings(false, true, false, false, 1, true, true,
            new BaselineCorrection(BaselineType.SPLINE, Map.of()), -1, 0, false, Map.of("agilent.fid.data.zerophase.only", "true"));
        VarianFidPrefs.getInstance().writeSettings(zeroOnly);
        assertTrue(Config.getBoolean(ImportDefaults.AGILENT_FID_PHASING_AUTO_ZEROONLY));
        assertFalse(Config.getBoolean(ImportDefaults.AGILENT_FID_PHASING_VNMR));
    }

    @Test
    void varianImportAppliesTheStoredSettings() throws Exception
    {
        Path dir = Files.createTempDirectory("varian");
        System.setProperty("bratenia.home", dir.toString());
        Path hdf5 = dir.resolve("varian.jjh5");
        JasonImportTest.writeHdf5(hdf5);
        for (Map.Entry<Path, SpectrumBuilder> file : Map.of(Files.writeString(dir.resolve("varian.jjj"), JasonImportTest.json(true)), JsonNmrFidSource.createBuilder(),
            hdf5, JasonSpectrumReader.createBuilder()).entrySet())
        {
            // The plain read uses zero fill 1, no line broadening and no auto phasing, so it holds
            // the file's 1024 points as they are.
            Config.put(ImportDefaults.AGILENT_FID_ZERO_FILL, 1);
            Config.put(ImportDefaults.AGILENT_FID_LINE_BROADENING, 0.0);
            Config.put(ImportDefaults.AGILENT_FID_PHASING_AUTO, false);
            Spectrum plain = file.getValue().build(file.getKey());
            Config.put(ImportDefaults.AGILENT_FID_ZERO_FILL, 2);
            Config.put(ImportDefaults.AGILENT_FID_LINE_BROADENING, 5.0);
            Spectrum processed = file.getValue().build(file.getKey());
            Config.put(ImportDefaults.AGILENT_FID_LINE_BROADENING, 0.0);
            assertEquals(1024, plain.size());
            // Zero fill 2 doubles the 1024 points. For the check below, point 100 lies at
            // 100/7211.54 ≈ 0.0139 s, so 5 Hz of broadening gives a factor of exp(−π·5·0.0139) ≈
            // 0.80.
            assertEquals(2048, processed.size());
            // 5 Hz of line broadening: the FID decays by exp(-pi 5 t) more
            assertEquals(Math.exp(-Math.PI * 5 * 100 / processed.getSweepWidth()),
                processed.getFid()[100].getMagnitude() / plain.getFid()[100].getMagnitude(), 1e-9);
        }
    }
}
