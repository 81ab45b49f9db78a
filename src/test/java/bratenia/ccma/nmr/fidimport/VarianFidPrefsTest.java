package bratenia.ccma.nmr.fidimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.desktop.processing.baseline.BaselineSettings;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings.BaselineCorrection;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings.BaselineType;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Varian FID import settings written to and read back from the preferences. */
class VarianFidPrefsTest
{
    @Test
    void settingsRoundTrip() throws Exception
    {
        System.setProperty("bratenia.home", Files.createTempDirectory("varian").toString());
        ConversionSettings defaults = VarianFidPrefs.getInstance().createDefaultSettings();
        assertEquals(2, defaults.getZeroFill());
        assertEquals(BaselineType.SPLINE, defaults.getBaselineCorrection().getType());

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
        assertEquals("true", read.getOptions().get("agilent.fid.data.zerophase.only"));
    }
}
