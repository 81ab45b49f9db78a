/*
 * Names the reference card editor's preference keys, each a string constant paired with a DEFAULT_
 * constant of the value's type, which Config falls back to when nothing usable is stored. The
 * files-pane default folder is computed once, when the class is initialised, from AppPaths.
 */
package bratenia.ccma.application.prefs.keys;

import bratenia.ccma.application.AppPaths;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Preference keys of the reference card editor. Each key's default is the field of its name prefixed with "DEFAULT_" (see {@link AppPrefKeys}).
 */
@KeepPublicClassMembers
public final class RefEditorPrefKeys {
    /**
     * Throwing here keeps the class from being instantiated even through reflection, since it only
     * carries constants.
     */
    private RefEditorPrefKeys() {
        throw new UnsupportedOperationException();
    }

    public final static String RECENT_FILE_COUNT = "refeditor.recentfile.count";
    public final static int DEFAULT_RECENT_FILE_COUNT = 5;

    /** Whether the next save still introduces the reference card folder. */
    public final static String INTRODUCE_SAVE_FOLDER = "refeditor.introduce.savefolder";
    public final static boolean DEFAULT_INTRODUCE_SAVE_FOLDER = true;

    public final static String WELCOME_DIALOG = "refeditor.welcome.dialog";
    public final static boolean DEFAULT_WELCOME_DIALOG = true;

    public final static String WINDOW_GEOMETRY = "refeditor.window.geometry";
    /**
     * This key and the two sidebar panel keys share the same marker text as their default instead
     * of a real value.
     */
    public final static String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";

    public final static String SHOW_LEFT_SIDEBAR = "refeditor.show.sidebar.left";
    public final static boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;

    public final static String SHOW_RIGHT_SIDEBAR = "refeditor.show.sidebar.right";
    public final static boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

    public final static String LEFT_SIDEBAR_PANEL = "refeditor.sidebar.panel.left";
    public final static String DEFAULT_LEFT_SIDEBAR_PANEL = "** use hardcoded default **";

    public final static String RIGHT_SIDEBAR_PANEL = "refeditor.sidebar.panel.right";
    public final static String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

    public final static String LEFT_SIDEBAR_SPLITPANE_LOC = "refeditor.sidebar.splitpane.loc.left";
    public final static double DEFAULT_LEFT_SIDEBAR_SPLITPANE_LOC = -1.0;

    public final static String RIGHT_SIDEBAR_SPLITPANE_LOC = "refeditor.sidebar.splitpane.loc.right";
    public final static double DEFAULT_RIGHT_SIDEBAR_SPLITPANE_LOC = -1.0;

    /** The folder the files pane showed last. */
    public final static String LAST_FILESPANE_DIR = "refeditor.filespane.lastdir";
    /**
     * Resolved once at class initialisation, so a document directory that AppPaths reports
     * differently later does not change this default.
     */
    public final static String DEFAULT_LAST_FILESPANE_DIR = AppPaths.getDocumentDirectory().toString();
}
