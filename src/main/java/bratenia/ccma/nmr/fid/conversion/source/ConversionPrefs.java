package bratenia.ccma.nmr.fid.conversion.source;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.keys.ImportDefaults;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes an importer's conversion settings through {@link Config}. This class handles the options every
 * importer shares; subclasses add their own.
 */
public abstract class ConversionPrefs
{
    /** The settings an importer starts with. */
    public abstract ConversionSettings createDefaultSettings();

    /** The settings stored in the preferences. */
    public abstract ConversionSettings readSettings();

    /** Stores the shared options; subclasses store their own after calling this. */
    public void writeSettings(ConversionSettings settings)
    {
        // Only the four shared options are written here. Zero fill, phasing, baseline and the rest
        // are left to subclasses.
        Config.put(ImportDefaults.CONVERTER_DC_CORRECTION, settings.isDcCorrection());
        Config.put(ImportDefaults.CONVERTER_REFERENCE_DSS, settings.isReferenceDss());
        Config.put(ImportDefaults.CONVERTER_OVERWRITE, settings.isOverwrite());
        Config.put(ImportDefaults.CONVERTER_OPEN_RESULT, settings.isOpenResult());
    }

    /** Whether to remove the FID's DC offset: stored or default. */
    protected boolean dcCorrectionSetting(boolean stored)
    {
        // With stored false, Config is not read at all and the built-in default is returned. The
        // three methods below follow the same rule.
        return stored ? Config.getBoolean(ImportDefaults.CONVERTER_DC_CORRECTION) : ImportDefaults.DEFAULT_CONVERTER_DC_CORRECTION;
    }

    /** Whether to reference the spectrum to DSS: stored or default. */
    protected boolean referenceDssSetting(boolean stored)
    {
        return stored ? Config.getBoolean(ImportDefaults.CONVERTER_REFERENCE_DSS) : ImportDefaults.DEFAULT_CONVERTER_REFERENCE_DSS;
    }

    /** Whether to overwrite existing results: stored or default. */
    protected boolean overwriteSetting(boolean stored)
    {
        return stored ? Config.getBoolean(ImportDefaults.CONVERTER_OVERWRITE) : ImportDefaults.DEFAULT_CONVERTER_OVERWRITE;
    }

    /** Whether to open the results: stored or default. */
    protected boolean openResultSetting(boolean stored)
    {
        return stored ? Config.getBoolean(ImportDefaults.CONVERTER_OPEN_RESULT) : ImportDefaults.DEFAULT_CONVERTER_OPEN_RESULT;
    }

    /** The stored baseline correction: its type name and its "name=value;..." parameters. */
    protected ConversionSettings.BaselineCorrection readBaselineCorrection(String typeKey, String settingsKey)
    {
        Map<String, String> settings = new LinkedHashMap<>();
        // Example: "a=1; b = 2;bad;=x;c=d=e" gives a=1, b=2, c="d=e". Pairs with no '=' or nothing
        // before it are dropped, and a repeated name keeps its last value.
        for (String pair : Config.getString(settingsKey).split(";"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                settings.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return new ConversionSettings.BaselineCorrection(
            ConversionSettings.BaselineType.fromName(Config.getString(typeKey)), settings);
    }
}
