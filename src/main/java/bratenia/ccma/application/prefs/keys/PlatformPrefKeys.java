package bratenia.ccma.application.prefs.keys;

import bratenia.ccma.application.AppPaths;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Preference keys shared by all programs. Each key's default is the field of its name prefixed with "DEFAULT_" (see {@link AppPrefKeys}).
 */
@KeepPublicClassMembers
public final class PlatformPrefKeys {
    private PlatformPrefKeys() {
        throw new UnsupportedOperationException();
    }

    /** The folder of the user's reference cards. */
    public final static String REFCARDS_OVERRIDE_LOCATION = "platform.refcards.override.location";
    /**
     * Worked out once when the class loads, from the document directory at that moment. A later
     * change to that directory does not move this default.
     */
    public final static String DEFAULT_REFCARDS_OVERRIDE_LOCATION = AppPaths.getDocumentDirectory().resolve("Reference Cards").toString();

    /** Whether graphs label clusters with their ids. */
    public final static String CLUSTERIDS_SHOW = "platform.clusterids.show";
    public final static boolean DEFAULT_CLUSTERIDS_SHOW = false;

    /** Whether exported tables start with a byte order mark. */
    public final static String OUTPUT_TABULAR_WRITEBOM = "platform.output.tabular.writebom";
    public final static boolean DEFAULT_OUTPUT_TABULAR_WRITEBOM = false;
}
