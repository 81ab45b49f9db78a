/*
 * Names the Simulator's preference keys with their DEFAULT_ values; both folder defaults are the
 * same AppPaths document directory, read once when the class is initialised.
 */
package bratenia.ccma.application.prefs.keys;

import bratenia.ccma.application.AppPaths;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Preference keys of the Simulator. Each key's default is the field of its name prefixed with "DEFAULT_" (see {@link AppPrefKeys}).
 */
@KeepPublicClassMembers
public final class SimulatorPrefKeys {
    /**
     * Throws so that no instance can ever exist.
     */
    private SimulatorPrefKeys() {
        throw new UnsupportedOperationException();
    }

    public final static String LAST_USED_DOCDIR = "simulator.documentdir.lastused";
    public final static String DEFAULT_LAST_USED_DOCDIR = AppPaths.getDocumentDirectory().toString();

    public final static String USE_STANDARD_DOCDIR = "simulator.documentdir.use.standard";
    public final static boolean DEFAULT_USE_STANDARD_DOCDIR = false;

    public final static String STANDARD_DOCDIR = "simulator.documentdir.standard";
    /**
     * Same default as LAST_USED_DOCDIR, so until either key is stored both give the same folder.
     */
    public final static String DEFAULT_STANDARD_DOCDIR = AppPaths.getDocumentDirectory().toString();

    public final static String WELCOME_DIALOG = "simulator.welcome.dialog";
    public final static boolean DEFAULT_WELCOME_DIALOG = true;
}
