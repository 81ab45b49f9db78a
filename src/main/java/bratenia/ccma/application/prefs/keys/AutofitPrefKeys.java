package bratenia.ccma.application.prefs.keys;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Preference keys of the Profiler's autofit. Each key's default is the field of its name prefixed with "DEFAULT_" (see {@link AppPrefKeys}).
 */
@KeepPublicClassMembers
public final class AutofitPrefKeys {
    /**
     * Constants only; the throw stops even reflection from making an instance.
     */
    private AutofitPrefKeys() {
        throw new UnsupportedOperationException();
    }

    /** Whether the first complete autofit explains itself first. */
    public final static String AUTOFIT_SHOW_WARNING = "profiler.autofit.showAutofitWarning";
    public final static boolean DEFAULT_AUTOFIT_SHOW_WARNING = true;

    public final static String AUTOFIT_SNAPPING_LOOPS = "profiler.autofit.snappingloops";
    public final static int DEFAULT_AUTOFIT_SNAPPING_LOOPS = 3;

    public final static String AUTOFIT_MONTECARLO_LOOPS = "profiler.autofit.montecarloloops";
    public final static int DEFAULT_AUTOFIT_MONTECARLO_LOOPS = 10;

    /** The last custom cluster limits file written. */
    public final static String AUTOFIT_CONFIG_FILE = "profiler.autofit.configFile";
    /**
     * Empty until a custom limits file has been written.
     */
    public final static String DEFAULT_AUTOFIT_CONFIG_FILE = "";
}
