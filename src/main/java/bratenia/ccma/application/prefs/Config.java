package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.utils.Colors;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * The user's preferences: typed access to the values stored in {@code preferences.properties} in
 * the application folder, each falling back to its default from the {@link PreferenceRegistry}
 * when it is not stored or does not parse. Every change is written at once and told to the
 * listeners of its key.
 */
public final class Config
{
	private static final String FILE_NAME = "preferences.properties";

	/**
	 * Read from the file on first use and kept for the rest of the run; only touched while holding
	 * the lock on Config.class.
	 */
	private static Properties stored;
	/**
	 * Each listener's keys, in registration order. Registering a listener again replaces its
	 * earlier keys.
	 */
	private static final Map<PreferenceListener, Set<String>> listeners = new LinkedHashMap<>();

	private Config()
	{
	}

	public static String getString(String key)
	{
		return String.valueOf(value(key));
	}

	public static boolean getBoolean(String key)
	{
		return (Boolean) value(key);
	}

	public static int getInt(String key)
	{
		return ((Number) value(key)).intValue();
	}

	public static double getDouble(String key)
	{
		return ((Number) value(key)).doubleValue();
	}

	/** Colours are kept as packed RGB integers. */
	public static Color getColor(String key)
	{
		return Colors.fromRgb(getInt(key));
	}

	/** Stores a value (a string, number, boolean or colour) and tells the key's listeners if it changed. */
	public static void put(String key, Object value)
	{
		String text = String.valueOf(value instanceof Color ? Colors.toRgb((Color) value) : value);
		List<PreferenceListener> told = new ArrayList<>();
		synchronized (Config.class)
		{
			// Storing the value already in effect, whether stored or default, writes nothing and
			// tells no one.
			if (text.equals(String.valueOf(value(key))))
				return;
			load().setProperty(key, text);
			save();
			// Listeners are gathered under the lock and told after it, so a listener may add or
			// remove listeners without breaking this iteration.
			listeners.forEach((l, keys) -> {
				if (keys.contains(key))
					told.add(l);
			});
		}
		told.forEach(l -> l.preferenceChanged(key));
	}

	public static synchronized void addListener(PreferenceListener listener, String... keys)
	{
		// Set.of throws on a null or repeated key.
		listeners.put(listener, Set.of(keys));
	}

	public static synchronized void removeListener(PreferenceListener listener)
	{
		listeners.remove(listener);
	}

	private static synchronized Object value(String key)
	{
		Object defaultValue = PreferenceRegistry.getPrefDefaults().get(key);
		// Only keys with a registered default exist; any other key is a programming error.
		if (defaultValue == null)
			throw new IllegalArgumentException("Unrecognized preference: " + key);
		Object parsed = PreferenceRegistry.parsePrefValue(key, load().getProperty(key));
		// A missing or unparsable stored value reads as the default.
		return parsed != null ? parsed : defaultValue;
	}

	private static Path file()
	{
		return AppPaths.getBasePath().resolve(FILE_NAME);
	}

	private static Properties load()
	{
		if (stored == null)
		{
			stored = new Properties();
			if (Files.exists(file()))
			{
				try (Reader in = Files.newBufferedReader(file()))
				{
					stored.load(in);
				}
				catch (IOException e)
				{
					// A file that cannot be read is not tried again, since stored is already set;
					// keys it did not supply read their defaults.
					Log.error("Could not read the preferences: ", e);
				}
			}
		}
		return stored;
	}

	private static void save()
	{
		try
		{
			Files.createDirectories(file().getParent());
			try (Writer out = Files.newBufferedWriter(file()))
			{
				stored.store(out, "Bratenia NMR Suite preferences");
			}
		}
		catch (IOException e)
		{
			// A failed write is only logged. The change stays in effect for this run, and
			// listeners are still told.
			Log.error("Could not write the preferences: ", e);
		}
	}
}
