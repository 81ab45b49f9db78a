package bratenia.ccma.ph.csi;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.ph.storage.csi.CsiStore;
import bratenia.utils.checks.Checks;
import bratenia.utils.expression.Expression;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;

/**
 * The set of known chemical shift indicators.
 */
public final class CsiRegistry {

    /**
     * NONE is the only flagged built-in entry, and reload always places it last.
     */
    public static final Csi NONE = new Csi("None", Classification.of(1.0), Expression.parse("0"), Expression.parse("1"), Expression.parse("1"), true);
    public static final Classification UNIT_REFERENCE = Classification.of(1.0);
    /**
     * DSS.
     */
    public static final Csi DSS = new Csi("DSS", Classification.of(0.5), Expression.parse("0"), Expression.parse("1"), Expression.parse("1"), false);
    /**
     * 3-(Trimethylsilyl)propionic acid.
     */
    public static final Csi TSP = new Csi("TSP", Classification.of(0.5),
        Expression.parse("(0.0030-(0.019/(1+(10^(5-ph)))))"), Expression.parse("1"), Expression.parse("1"), false);

    /**
     * Sodium formate.
     */
    public static final Csi FORMATE = new Csi(
        "Formate",
        Classification.of(10.0),
        Expression.parse("8.23508 + (pow(10, -3.56442) * (8.44447 - 8.23508) / (pow(10, -3.56442) + pow(10, -ph)))"),
        Expression.parse("if( freq < 550, 2.18418, if( freq < 650, 1.73988, if( freq < 750, 1.48867, 1.53121 ) ) )"),
        Expression.parse("if( freq < 550, 0.8576, if( freq < 650, 0.8389, if( freq < 750, 0.88, 0.9177 ) ) )"), false);
    /**
     * Fumaric acid.
     */
    public static final Csi FUMARATE = new Csi(
        "Fumarate",
        Classification.of(10d),
        Expression.parse("bClusterCenter(4.06,8.87,ph,1,3.9627798,6.7302888,6.5094875)"),
        Expression.parse("if( freq < 550, 10.0/2.0034 * 8.177276556E-1/(-9.215883163E-2*pphz/ppsw+1) , if( freq < 650, 10.0/2.0034 * 7.930447851E-1/(-8.068570582E-2*pphz/ppsw+1), if( freq < 750, 10.0/2.0034 * 8.047641150E-1/(-1.023385889E-1*pphz/ppsw+1), 10.0/2.003 * 9.354362942E-1/(-9.144459725E-2*pphz/ppsw+1) ) ) )"), // NOPMD
        Expression.parse("if( freq < 550, -9.215883163E-2*pphz/ppsw+1, if( freq < 650, -8.068570582E-2*pphz/ppsw+1, if( freq < 750, -1.023385889E-1*pphz/ppsw+1, -9.144459725E-2*pphz/ppsw+1 ) ) )"), false);
    /**
     * Maleic acid.
     */
    public static final Csi MALEATE = new Csi(
        "Maleate",
        Classification.of(10d),
        Expression.parse("bClusterCenter(4.20,8.84,ph,1,5.7619911,6.3338835,5.9922154)"),
        Expression.parse("if( freq < 550, 4.170188419/(-1.325043225E-1*pphz/ppsw+1), if( freq < 650, 4.358941485/(-4.409504421E-2*pphz/ppsw+1), if( freq < 750, 4.428952405/(-1.950546874E-2*pphz/ppsw+1), 4.649059039/(-2.944167537E-2*pphz/ppsw+1) ) ) )"),
        Expression.parse("if( freq < 550, -1.325043225E-1*pphz/ppsw+1, if( freq < 650, -4.409504421E-2*pphz/ppsw+1, if( freq < 750, -1.950546874E-2*pphz/ppsw+1,  -2.944167537E-2*pphz/ppsw+1 ) ) )"), false);

    /**
     * Sodium formate, version 10.
     */
    public static final Csi FORMATE_V10 = new Csi(
            "Formate (v10)",
            Classification.of(10.0),
            Expression.parse("bClusterCenter(4.09, 8.95, ph, 1, 2.6003317, 6.8005538, 8.4451111) - 0.0006351"),

            Expression.parse("if( freq < 550, " +
                            "10.0/4.8035 * " +
                            "8.997363920E-1/(-1.159560967E-1*pphz/ppsw+1), " +
                            "if( freq < 650, " +
                                "10.0/4.995 * " +
                                "7.290674480E-1/(-1.157763822E-1*pphz/ppsw+1), " +
                                "if( freq < 750, " +
                                    "1.48867, " +                  // Original Formate
                                    "10.0/9.993 * 1.404180967/(-1.020765442E-1*pphz/ppsw+1) ) ) )"),
                    Expression.parse("if( freq < 550, -1.159560967E-1*pphz/ppsw+1, " +
                            "if( freq < 650, -1.157763822E-1*pphz/ppsw+1, " +
                                "if( freq < 750, 0.88, " +         // Original Formate
                                    "-1.020765442E-1*pphz/ppsw+1 ) ) )"), false);

    /**
     * Static fields initialize in textual order, so this list must come after the CSI constants.
     * Placed earlier, it would see nulls, which ImmutableList.of rejects.
     */
    private static final List<Csi> BUILT_IN = ImmutableList.of(DSS, TSP, FORMATE, FORMATE_V10, FUMARATE, MALEATE);

    /** Automatically added to every list of CSIs. */
    private static final List<Csi> NONE_LIST = ImmutableList.of(NONE);

    /**
     * Set by reload and never cleared. getAll, getCustom, findByKey and setCustom all require it.
     */
    private static boolean loaded = false;
    private static List<Csi> customCsis = Collections.emptyList();
    private static List<Csi> allCsis = Collections.emptyList();

    /**
     * The reload method must be run before this is used. Exceptions are thrown by methods that return non-built-in CSIs
     * if this flag is not set. Methods that create or modify a CSI, but do not load other CSIs against which to
     * compare, are OK to invoke without initialization.
     */
    public static final void reload() {
        Checks.checkThread(false);
        // Captured before the lock so that listeners are notified only if the list actually
        // changed.
        final List<Csi> oldAllCsis = allCsis;
        synchronized(CsiRegistry.class) {

            final CsiStore csiStore = new CsiStore();
            Set<Csi> read = null;
            if (Files.exists(AppPaths.getCustomCsiFile())) {
                read = csiStore.read(AppPaths.getCustomCsiFile());
                // An unreadable file is logged and treated as having no custom CSIs; reload still
                // completes.
                if (read == null) {
                    Log.log("ERROR: could not read custom CSI file");
                }
            }

            if (read == null) {
                customCsis = Collections.emptyList();

            } else {
                // Order comes from the set returned by the store, so the "first" entry that
                // getCustom returns depends on that set's iteration order.
                customCsis = Lists.newArrayList(read);
            }

            // The order is always built-ins, then custom ones, then NONE last.
            allCsis = ImmutableList.copyOf(Iterables.concat(BUILT_IN, customCsis, NONE_LIST));
        }
        // Set even when the custom file is missing or unreadable.
        loaded = true;
        if (!allCsis.equals(oldAllCsis)) {
            notifyListeners();
        }
    }

    /**
     * @param custom the csi that should be returned from getCustom (until the next call to setCustom)
     *  or null for none.
     * @return true if successful; false if not (e.g. file error)
     */
    public static final boolean setCustom(Csi custom) {
        Checks.checkThread(false);
        Preconditions.checkArgument(loaded);
        // A CSI equal to any listed one, built-in or the current custom one, is treated as null.
        // An empty set is then written and no custom CSI remains.
        if ((custom != null) && getAll().contains(custom)) {
            custom = null; // custom equals an already known CSI
        }
        synchronized(CsiRegistry.class) {

            final CsiStore csiStore = new CsiStore();
            boolean success = csiStore.write(
                (custom == null) ? Collections.<Csi>emptySet() : Sets.newHashSet(custom), AppPaths.getCustomCsiFile()
            );
            // reload re-enters the lock held here, which Java monitors allow.
            reload();
            // Success needs both the write and a reloaded list that contains the CSI; for a null
            // custom only the write counts.
            success &= (custom == null) || getAll().contains(custom);
            return success;
        }
    }

    /**
     * @return get the saved custom CSI or null if none.
     */
    public static final Csi getCustom() {
        Preconditions.checkArgument(loaded);
        final List<Csi> all = customCsis;
        return (all.size() > 0) ? all.get(0) : null;
    }

    /**
     * @param csi represents a CSI
     * @return a key that can be used to save a setting.
     * @see CsiRegistry#findByKey(int)
     */
    public static final int keyOf(Csi csi) {
        // Equal CSIs share a key, but unequal ones may collide.
        return csi.hashCode();
    }

    /**
     * @param key becomes a CSI
     * @return the CSI found
     * @see CsiRegistry#keyOf(Csi)
     */
    public static final Csi findByKey(int key) {
        Preconditions.checkArgument(loaded);
        Csi found = null;
        // There is no early exit, so on a collision the last match in getAll order wins. Returns
        // null when nothing matches.
        for (Csi csi : getAll()) {
            if (keyOf(csi) == key) {
                found = csi;
            }
        }
        return found;
    }

    /**
     * @return the list of all known CSIs.
     * @see #reload()
     */
    public static final List<Csi> getAll() {
        Preconditions.checkArgument(loaded);
        return allCsis;
    }

    /**
     * Get an existing CSI, if possible, otherwise create.
     */
    public static final Csi getOrCreate(final String name, final Classification reference, final Expression phExpression,
            final Expression correctionExpression, final Expression expression) {
        return getOrCreate(name, reference, phExpression, correctionExpression, expression, false);
    }

    /**
     * Get an existing CSI, if possible, otherwise create.
     */
    public static final Csi getOrCreate(final String name, final Classification reference, final Expression phExpression,
            final Expression correctionExpression, final Expression expression, final boolean flagged) {
        // The constructor runs first, so invalid arguments throw even when an equal CSI is
        // registered.
        Csi newItem = new Csi(name, reference, phExpression, correctionExpression, expression, flagged);

        // Before reload has run, a fresh instance is always returned.
        if (loaded) {
            for (final Csi appCSI : getAll()) {
                if (newItem.equals(appCSI)) {
                    newItem = appCSI;
                    break;
                }
            }
        }
        return newItem;
    }

    /**
     * Listener support.
     */
    private static final Set<InvalidationListener> listeners = Sets.newHashSet();

    /**
     * {@link #getAll()} will return the same thing each time except when listener is notified; when
     * notified, client must call {@link #getAll()} to get a new set of options.
     */
    public static final void addListener(final InvalidationListener listener) {
        if (listener != null) {
            synchronized(listeners) {
                listeners.add(listener);
            }
        }
    }

    /** @see #addListener(InvalidationListener) */
    public static final void removeListener(final InvalidationListener listener) {
        if (listener != null) {
            synchronized(listeners) {
                listeners.remove(listener);
            }
        }
    }

    private static final void notifyListeners() {
        final Set<InvalidationListener> copy;
        synchronized(listeners) {
            // A snapshot is taken so that listeners added or removed during dispatch do not affect
            // this round, and the lock is not held while they run.
            copy = Sets.newHashSet(listeners);
        }

        Checks.runLater(new Runnable() {
            @Override
            public void run() {
                for (InvalidationListener listener : copy) {
                    // Listeners receive null instead of an Observable and must re-read getAll.
                    listener.invalidated(null);
                }
            }
        });
    }

}
