package bratenia.ccma.application.prefs.keys;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Preference keys of the Profiler's linear concentration fit. Each key's default is the field of its name prefixed with "DEFAULT_" (see {@link AppPrefKeys}).
 */
@KeepPublicClassMembers
public final class LinearFitPrefKeys {
    /**
     * Constants only; the throw blocks reflective instantiation.
     */
    private LinearFitPrefKeys() {
        throw new UnsupportedOperationException();
    }

    /** Ranges in ppm left out of the fit, as "4.6 - 4.8, 5.0 - 5.2". */
    public final static String CONCLINEARFIT_EXCLUDED_REGIONS = "profiler.conclinearfit.excludedregions";
    /**
     * Empty by default, so no range is excluded.
     */
    public final static String DEFAULT_CONCLINEARFIT_EXCLUDED_REGIONS = "";

    public final static String CONCLINEARFIT_REGION_WEIGHTS = "profiler.conclinearfit.regionweights";
    public final static String DEFAULT_CONCLINEARFIT_REGION_WEIGHTS = "";

    public final static String CONCLINEARFIT_RESOLUTION = "profiler.conclinearfit.resolution";
    public final static int DEFAULT_CONCLINEARFIT_RESOLUTION = 1;

    public final static String CONCLINEARFIT_PENALTY = "profiler.conclinearfit.penalty";
    public final static double DEFAULT_CONCLINEARFIT_PENALTY = 1.0;

    public final static String CONCLINEARFIT_UNCONSTRAINED = "profiler.conclinearfit.unconstrained";
    public final static boolean DEFAULT_CONCLINEARFIT_UNCONSTRAINED = false;

    public final static String CONCLINEARFIT_POTCONC_MULTIPLIER = "profiler.conclinearfit.potconcmultiplier";
    /**
     * A multiplier of 1.0 leaves the potential concentrations unchanged.
     */
    public final static double DEFAULT_CONCLINEARFIT_POTCONC_MULTIPLIER = 1.0;
}
