package bratenia.ccma.application.prefs.keys;

import bratenia.ccma.application.AppPaths;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Constant keys for accessing miscellaneous preference values in memory. The convention used is that keys of type
 * {@code String} hold the unique, preference-name as the value of the field. In particular, those constant fields of
 * type {@code String} must be accompanied by a constant field whose type is the preference's value type and which
 * holds its default value. This second field must have the same name within the same class as the first and it must
 * be prefixed with "DEFAULT_".
 */
@KeepPublicClassMembers
public final class AppPrefKeys {
    /**
     * Throwing here means the class cannot be instantiated even through reflection; only its
     * static fields are used.
     */
    private AppPrefKeys() {
        throw new UnsupportedOperationException();
    }

    /** Returns which preference keys should be hidden. */
    public static final String[] getHiddenPrefs() {
        // A new empty array on each call, so no preference is hidden and callers cannot change a
        // shared array.
        return new String[] {};
    }

    /** The last directory where a document was open or saved. */
    public final static String LAST_USED_DOCDIR = "autofitreseditor.documentdir.lastused";

    /** Default directory where the document belongs. */
    public final static String DEFAULT_LAST_USED_DOCDIR = AppPaths.getDocumentDirectory().toString();

    /** A preference determines the standard file location. */
    public final static String USE_STANDARD_DOCDIR = "autofitResEditor.documentdir.use.standard";

    /** The default value of using the standard file location is false (i.e. use last location). */
    public final static boolean DEFAULT_USE_STANDARD_DOCDIR = false;

    /** The standard directory where the document belongs. */
    public final static String STANDARD_DOCDIR = "autofitResEditor.documentdir.standard";

    /** Default directory where the document belongs. */
    public final static String DEFAULT_STANDARD_DOCDIR = AppPaths.getDocumentDirectory().toString();

    /** The preference key for the window's geometry. */
    public final static String WINDOW_GEOMETRY = "autofitreseditor.window.geometry";

    /** The value to use if the user has never changed the geometry. */
    public final static String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";

    /** The preference key for whether or not to show the welcome dialog. */
    public final static String WELCOME_DIALOG = "autofitreseditor.welcome.dialog";

    /** The default value for new users to allow them to see the welcome dialog. */
    public final static boolean DEFAULT_WELCOME_DIALOG = true;
    
    /**
     * Every String constant here is read as a key and needs a DEFAULT_ twin of the same name, or
     * the preference registry fails to initialize.
     */
    public final static String INTRODUCE_SAVE_FOLDER = "autofitreseditor.introduce.savefolder";
    /**
     * Must match the key name exactly after the DEFAULT_ prefix; its boolean type sets the parsed
     * type of stored values.
     */
    public final static boolean DEFAULT_INTRODUCE_SAVE_FOLDER = true;

    /** The preference key for how many recent files to show. */
    public final static String RECENT_FILE_COUNT = "autofitreseditor.recentfile.count";

    /** The default for how many recent files to show. */
    public final static int DEFAULT_RECENT_FILE_COUNT = 5;
}
