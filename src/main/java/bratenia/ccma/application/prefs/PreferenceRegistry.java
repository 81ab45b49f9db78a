/*
 * Builds, once when the class is initialized, a sorted table that maps each preference name to its
 * default value, by reading the constants of the listed key classes through reflection.
 * buildDefaults pairs each public static final String field, which holds a preference name, with a
 * sibling field of the same name prefixed "DEFAULT_", which holds the default; readFieldDefault
 * reads that sibling as a boxed object. getPrefType infers a preference's type from the class of
 * its stored default. parsePrefValue uses that type to turn text into a matching value, and
 * hasPref gates both lookups.
 */
package bratenia.ccma.application.prefs;

import bratenia.ccma.application.prefs.keys.AppPrefKeys;
import bratenia.ccma.application.prefs.keys.RefEditorPrefKeys;
import bratenia.ccma.application.prefs.keys.PlatformPrefKeys;
import bratenia.ccma.application.prefs.keys.AutofitPrefKeys;
import bratenia.ccma.application.prefs.keys.LinearFitPrefKeys;
import bratenia.ccma.application.prefs.keys.ProfilerPrefKeys;
import bratenia.ccma.application.prefs.keys.ImportDefaults;
import bratenia.ccma.application.prefs.keys.SimulatorPrefKeys;
import bratenia.ccma.application.prefs.keys.SnapPrefKeys;
import bratenia.ccma.application.prefs.keys.DefaultSettings;
import bratenia.utils.Strings2;
import bratenia.utils.logging.Log;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;

final class PreferenceRegistry {
    /**
     * Only classes in this list are scanned, so preference constants in any other class never
     * reach the defaults table; when two classes share a preference name, the one listed later
     * triggers the duplicate error.
     */
    public final static Collection<Class<?>> prefClasses = Collections.unmodifiableList(Arrays.asList(
            AppPrefKeys.class,
            RefEditorPrefKeys.class,
            PlatformPrefKeys.class,
            AutofitPrefKeys.class,
            LinearFitPrefKeys.class,
            SnapPrefKeys.class,
            ProfilerPrefKeys.class,
            ImportDefaults.class,
            SimulatorPrefKeys.class,
            DefaultSettings.class));

    private PreferenceRegistry() {
    }

    /**
     * Must stay below prefClasses, because static initializers run in textual order; declared
     * earlier, buildDefaults would iterate a null list and class initialization would fail.
     */
    private static final SortedMap<String, Object> prefDefaults = Collections.unmodifiableSortedMap(buildDefaults());

    /**
     * Builds the map of user preferences and their defaults by scraping the various {@code PrefKeys} classes via
     * reflection. This is done once, when this class is initialized.
     */
    private static SortedMap<String, Object> buildDefaults() {
        SortedMap<String, Object> defaults = Maps.newTreeMap();

        for (Class<?> prefKeyClass : prefClasses) {
            // Both maps are rebuilt for each class, so a DEFAULT_ field pairs only with a name
            // field in the same class.
            Map<String, String> keys = Maps.newHashMap();
            Map<String, Object> values = Maps.newHashMap();

            // getFields returns only public fields, including inherited ones, so non-public
            // constants are never considered.
            for (Field field : Arrays.asList(prefKeyClass.getFields())) {
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                int fieldModifiers = field.getModifiers();

                boolean isPublicConstant = Modifier.isStatic(fieldModifiers) && Modifier.isPublic(fieldModifiers) && Modifier.isFinal(fieldModifiers);
                if (isPublicConstant) {
                    // The prefix is tested before the type, so a String default such as
                    // DEFAULT_LAST_USED_DOCDIR is stored as a value, not mistaken for a preference
                    // name.
                    if (fieldName.startsWith("DEFAULT_")) {
                        Object defaultValue = readFieldDefault(field);
                        // The assert runs only with assertions enabled; a null stored here still
                        // makes values.get return null below, which raises the missing-default
                        // error.
                        assert defaultValue != null;
                        values.put(fieldName, defaultValue);
                    } else {
                        // this else statement implies that the constant field is NOT the default
                        try {
                            // Constants without the prefix that are not Strings, such as a bare
                            // int, are skipped and never become preferences.
                            if (fieldType.equals(String.class)) {
                                keys.put(fieldName, (String) field.get(null));
                            }
                        } catch (IllegalAccessException ex) {
                            Log.log("Error building property defaults: " + ex);
                        }
                    }
                }
            }

            // For example, LAST_USED_DOCDIR yields the key "autofitreseditor.documentdir.lastused"
            // and takes its value from DEFAULT_LAST_USED_DOCDIR. A DEFAULT_ field with no matching
            // name field is silently ignored.
            for (String fieldName : keys.keySet()) {
                String key = keys.get(fieldName);
                Object value = values.get("DEFAULT_" + fieldName);
                if (defaults.containsKey(key)) {
                    Log.log("duplicate pref property encountered: " + key);
                    throw new UnsupportedOperationException("duplicate pref property encountered: " + key);
                } else if (value == null) {
                    Log.log("pref is missing its default: " + fieldName);
                    throw new UnsupportedOperationException("pref is missing its default: " + fieldName);
                }
                if (key != null && value != null) {
                    defaults.put(key, value);
                }
            }

        }

        return defaults;
    }

    /**
     * Primitive getters autobox their results, so a boolean field yields a Boolean; the map
     * therefore holds only wrapper and String objects, which is what getPrefType expects. An
     * unsupported field type throws IllegalStateException, aborting class initialization, while an
     * access failure returns null and so ends in the missing-default error.
     */
    private static Object readFieldDefault(Field field) {
        if (field == null) {
            throw new IllegalArgumentException();
        }
        Object out = null;
        Class<?> fieldType = field.getType();
        try {
            if (boolean.class.equals(fieldType)) {
                out = field.getBoolean(null);
            } else if (Boolean.class.equals(fieldType)) {
                out = field.get(null); // if it's just an Object
            } else if (float.class.equals(fieldType)) {
                out = field.getFloat(null);
            } else if (Float.class.equals(fieldType)) {
                out = field.get(null); // if it's just an Object
            } else if (double.class.equals(fieldType)) {
                out = field.getDouble(null);
            } else if (Double.class.equals(fieldType)) {
                out = field.get(null); // if it's just an Object
            } else if (int.class.equals(fieldType)) {
                out = field.getInt(null);
            } else if (Integer.class.equals(fieldType)) {
                out = field.get(null); // if it's just an Object
            } else if (long.class.equals(fieldType)) {
                out = field.getLong(null);
            } else if (Long.class.equals(fieldType)) {
                out = field.get(null); // if it's just an Object
            } else if (String.class.equals(fieldType)) {
                out = field.get(null);
            } else {
                throw new IllegalStateException("The field " + field.getName()
                        + " must be either a String, Boolean, or Number!");
            }
        } catch (IllegalAccessException ex) {
            out = null;
            Log.log("Error building property defaults: " + ex);
        }
        return out;
    }

    /**
     * The returned map is the unmodifiable view built at initialization, so callers cannot change
     * it.
     */
    static final SortedMap<String, Object> getPrefDefaults() {
        return prefDefaults;
    }

    /**
     * Returns null when the key is unknown, the text is null, or a number cannot be parsed.
     * Boolean.valueOf never throws: any text other than "true", ignoring case, gives false. With
     * an Integer default of 5, "7" gives Integer 7, while "seven" logs a warning and gives null.
     */
    static final Object parsePrefValue(String key, String strValue) {
        Object newValue = null;
        if (PreferenceRegistry.hasPref(key) && strValue != null) {
            Class<?> vclass = PreferenceRegistry.getPrefType(key);
            try {
                if (vclass.equals(Boolean.class)) {
                    newValue = Boolean.valueOf(strValue);
                } else if (vclass.equals(Integer.class)) {
                    newValue = Integer.valueOf(strValue);
                } else if (vclass.equals(Long.class)) {
                    newValue = Long.valueOf(strValue);
                } else if (vclass.equals(Float.class)) {
                    newValue = Float.valueOf(strValue);
                } else if (vclass.equals(Double.class)) {
                    newValue = Double.valueOf(strValue);
                } else if (vclass.equals(String.class)) {
                    newValue = strValue;
                } else {
                    // getPrefType returns only the six classes tested above, so this branch is not
                    // reached.
                    throw new IllegalStateException("This should never happen!");
                }
            } catch (NumberFormatException nfe) {
                Log.log("WARNING: couldn't convert '" + strValue + "' into instance of " + vclass + " (preference '" + key + "')");
                newValue = null;
            }
        }
        return newValue;
    }

    /** Returns the expected type of the property associated with this key. */
    static final Class<?> getPrefType(String key) {
        if (!PreferenceRegistry.hasPref(key)) {
            throw new IllegalArgumentException("Unrecognized preference: " + key);
        }
        Class<?> vclass = String.class;
        if (key != null) {
            Object obj = prefDefaults.get(key);
            obj = obj != null ? obj : "";
            if (obj instanceof Boolean) {
                vclass = Boolean.class;
            } else if (obj instanceof Integer) {
                vclass = Integer.class;
            } else if (obj instanceof Long) {
                vclass = Long.class;
            } else if (obj instanceof Float) {
                vclass = Float.class;
            } else if (obj instanceof Double) {
                vclass = Double.class;
            } else {
                vclass = String.class;
            }
        }
        return vclass;
    }

    /** Returns whether a key is a known preference. */
    public static boolean hasPref(String key) {
        boolean found = false;
        if (!Strings2.isNullOrEmpty(key)) {
            found = prefDefaults.containsKey(key);
        }
        return found;
    }
}
