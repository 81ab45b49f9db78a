package bratenia.ccma.application.prefs.keys;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Preference keys of the Agilent (Varian) FID import. Each key's default is the field of its name prefixed with "DEFAULT_" (see {@link AppPrefKeys}).
 */
@KeepPublicClassMembers
public final class ImportDefaults {
    /**
     * Constants only; no instance is ever made.
     */
    private ImportDefaults() {
        throw new UnsupportedOperationException();
    }

    /** Zero filling factor. */
    public final static String AGILENT_FID_ZERO_FILL = "converter.import.varianfid.zerofill";
    public final static int DEFAULT_AGILENT_FID_ZERO_FILL = 2;

    /**
     * These key strings name the entries in preferences.properties, so changing one loses the
     * value users have stored under it.
     */
    public final static String AGILENT_FID_WATER_SUPPRESSION = "converter.import.varianfid.watersuppression";
    public final static boolean DEFAULT_AGILENT_FID_WATER_SUPPRESSION = false;

    public final static String AGILENT_FID_LINE_BROADENING = "converter.import.varianfid.linebroadening";
    /**
     * A broadening of 0.0 Hz leaves the spectrum as it is, since Broadening treats any value up to
     * zero as empty.
     */
    public final static double DEFAULT_AGILENT_FID_LINE_BROADENING = 0.0;

    /** Baseline correction type name. */
    public final static String AGILENT_FID_BCTYPE = "converter.import.varianfid.bctype";
    public final static String DEFAULT_AGILENT_FID_BCTYPE = "spline";

    public final static String AGILENT_FID_BCSETTINGS = "converter.import.varianfid.bcsettings";
    public final static String DEFAULT_AGILENT_FID_BCSETTINGS = "";

    /** Shim correction limit, negative for none. */
    public final static String AGILENT_FID_SHIM_CORRECTION = "converter.import.varianfid.shimcorrection";
    public final static double DEFAULT_AGILENT_FID_SHIM_CORRECTION = -1.0;

    /** By default the file's own (VnmrJ) phasing is kept and no auto phasing is done, as VarianFidPrefs' defaults. */
    public final static String AGILENT_FID_PHASING_AUTO = "converter.import.varianfid.phasing.auto";
    public final static boolean DEFAULT_AGILENT_FID_PHASING_AUTO = false;

    public final static String AGILENT_FID_PHASING_VNMR = "converter.import.varianfid.phasing.vnmr";
    public final static boolean DEFAULT_AGILENT_FID_PHASING_VNMR = true;

    public final static String AGILENT_FID_PHASING_AUTO_ZEROONLY = "converter.import.varianfid.phasing.auto.zeroonly";
    public final static boolean DEFAULT_AGILENT_FID_PHASING_AUTO_ZEROONLY = false;

    /** Options every importer shares: remove the FID's DC offset, reference to DSS, overwrite results, open results. */
    public final static String CONVERTER_DC_CORRECTION = "converter.import.dccorrection";
    public final static boolean DEFAULT_CONVERTER_DC_CORRECTION = true;

    public final static String CONVERTER_REFERENCE_DSS = "converter.import.reference.dss";
    public final static boolean DEFAULT_CONVERTER_REFERENCE_DSS = true;

    /**
     * Off by default, so an import replaces existing results only when the user allows it.
     */
    public final static String CONVERTER_OVERWRITE = "converter.import.overwrite";
    public final static boolean DEFAULT_CONVERTER_OVERWRITE = false;

    public final static String CONVERTER_OPEN_RESULT = "converter.import.open";
    public final static boolean DEFAULT_CONVERTER_OPEN_RESULT = true;
}
