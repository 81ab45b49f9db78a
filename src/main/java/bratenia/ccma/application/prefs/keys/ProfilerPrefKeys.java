package bratenia.ccma.application.prefs.keys;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Preference keys of the Profiler's display and batch jobs. Each key's default is the field of its name prefixed with "DEFAULT_" (see {@link AppPrefKeys}).
 */
@KeepPublicClassMembers
public final class ProfilerPrefKeys {
    private ProfilerPrefKeys() {
        throw new UnsupportedOperationException();
    }

    public final static String CONCENTRATION_UNITS = "profiler.concentration.units";
    public final static String DEFAULT_CONCENTRATION_UNITS = "mmolPerLitre";

    /**
     * The key carries the program's prefix, so this flag is kept apart from the other programs'
     * WELCOME_DIALOG keys.
     */
    public final static String WELCOME_DIALOG = "profiler.welcome.dialog";
    public final static boolean DEFAULT_WELCOME_DIALOG = true;

    /** The reference compound set (spectrometer MHz) used last. */
    public final static String BATCHEDIT_REFFREQ = "profiler.batchedit.reffreq";
    /**
     * 600 selects the 600 MHz set until the user picks another.
     */
    public final static int DEFAULT_BATCHEDIT_REFFREQ = 600;

    /** Compound sets activated automatically, comma separated. */
    public final static String AUTOACTIVE_CMPSETS = "profiler.autoactive.cmpsets";
    /**
     * Empty by default, so no set is activated on its own.
     */
    public final static String DEFAULT_AUTOACTIVE_CMPSETS = "";

    /** The compound selection the Profiler remembered, as comma-separated ids. */
    public final static String REMEMBERED_SELECTION = "profiler.remembered.selection";
    public final static String DEFAULT_REMEMBERED_SELECTION = "";
}
