package bratenia.ccma.application.prefs.keys;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Preference keys of the Profiler's snapping. Each key's default is the field of its name prefixed with "DEFAULT_" (see {@link AppPrefKeys}).
 */
@KeepPublicClassMembers
public final class SnapPrefKeys {
    private SnapPrefKeys() {
        throw new UnsupportedOperationException();
    }

    /** Whether snapping uses the native library when present. */
    public final static String SNAP_USE_JNI_FAST = "profiler.snap.usejnifast";
    /**
     * Off by default: the native library is used only after the user turns this on.
     */
    public final static boolean DEFAULT_SNAP_USE_JNI_FAST = false;

    /** COSINE or BELONGIE. */
    public final static String SNAPPER_COST_FUNCTION = "profiler.snapper.costfunction";
    public final static String DEFAULT_SNAPPER_COST_FUNCTION = "COSINE";
}
