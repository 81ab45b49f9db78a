/*
 * An immutable set of FID conversion settings. ConversionPrefs fills it from the stored
 * preferences, building its baseline part with BaselineType.fromName.
 * AbstractSpectrum.toVarianSpectrum then reads the zero fill, line broadening and phasing flags
 * from it. Both maps are copied when the object is built, so later changes to the caller's maps do
 * not reach it.
 */
package bratenia.ccma.nmr.fid.conversion;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The settings of an FID conversion: the options every importer shares (DC offset removal, referencing to
 * DSS, overwriting, opening the result), zero filling, phasing, baseline correction, shim correction limit,
 * line broadening, water suppression, and importer-specific options.
 */
public final class ConversionSettings
{
    /** The kinds of baseline correction of a conversion. */
    public enum BaselineType
    {
        /**
         * Each constant's name is the text the preferences store; fromName matches it without
         * regard to case.
         */
        NONE("none"), SPLINE("spline");

        private final String name;

        BaselineType(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /** The type of the given name; NONE for an unknown name. */
        public static BaselineType fromName(String name)
        {
            // For example "Spline" gives SPLINE, while "poly" or null gives NONE, because
            // equalsIgnoreCase(null) is false.
            for (BaselineType type : values())
                if (type.name.equalsIgnoreCase(name))
                    return type;
            return NONE;
        }
    }

    /** A baseline correction type with its named parameters. */
    public static final class BaselineCorrection
    {
        private final BaselineType type;
        private final Map<String, ?> settings;

        public BaselineCorrection(BaselineType type, Map<String, ?> settings)
        {
            this.type = type;
            // Guava's copyOf throws NullPointerException for a null map or a null key or value, so
            // callers must pass an empty map rather than null.
            this.settings = ImmutableMap.copyOf(settings);
        }

        public BaselineType getType()
        {
            return type;
        }

        public Map<String, ?> getSettings()
        {
            return settings;
        }
    }

    private final boolean dcCorrection, referenceDss, overwrite, openResult;
    /**
     * A multiple of the FID's point count. In toVarianSpectrum, 3000 points with zeroFill 2 become
     * 6000 and are then padded to 8192, the next power of two; a value of 1 or less adds no zero
     * fill.
     */
    private final int zeroFill;
    /**
     * toVarianSpectrum passes phasingZeroOnly to the autophaser only when autoPhasing is true.
     */
    private final boolean autoPhasing, phasingZeroOnly;
    private final BaselineCorrection baselineCorrection;
    /**
     * toVarianSpectrum applies lineBroadening in Hz, as apodization of the FID.
     */
    private final double shimCorrection, lineBroadening;
    private final boolean waterSuppression;
    private final Map<String, String> options;

    public ConversionSettings(boolean dcCorrection, boolean referenceDss, boolean overwrite, boolean openResult,
        int zeroFill, boolean autoPhasing, boolean phasingZeroOnly, BaselineCorrection baselineCorrection,
        double shimCorrection, double lineBroadening, boolean waterSuppression, Map<String, String> options)
    {
        this.dcCorrection = dcCorrection;
        this.referenceDss = referenceDss;
        this.overwrite = overwrite;
        this.openResult = openResult;
        this.zeroFill = zeroFill;
        this.autoPhasing = autoPhasing;
        this.phasingZeroOnly = phasingZeroOnly;
        this.baselineCorrection = baselineCorrection;
        this.shimCorrection = shimCorrection;
        this.lineBroadening = lineBroadening;
        this.waterSuppression = waterSuppression;
        // The same null rule as for the baseline parameters applies here.
        this.options = ImmutableMap.copyOf(options);
    }

    public boolean isDcCorrection()
    {
        return dcCorrection;
    }

    public boolean isReferenceDss()
    {
        return referenceDss;
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }

    public boolean isOpenResult()
    {
        return openResult;
    }

    public int getZeroFill()
    {
        return zeroFill;
    }

    public boolean isAutoPhasing()
    {
        return autoPhasing;
    }

    public boolean isPhasingZeroOnly()
    {
        return phasingZeroOnly;
    }

    public BaselineCorrection getBaselineCorrection()
    {
        return baselineCorrection;
    }

    /** The shim correction limit, negative for none. */
    public double getShimCorrection()
    {
        return shimCorrection;
    }

    public double getLineBroadening()
    {
        return lineBroadening;
    }

    public boolean isWaterSuppression()
    {
        return waterSuppression;
    }

    public Map<String, String> getOptions()
    {
        return options;
    }
}
