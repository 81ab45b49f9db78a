/*
 * Exercises the static Config: defaults read back in their types, an unknown key is rejected,
 * listeners are told of changes, values are written to preferences.properties under the base path,
 * and an unparsable value falls back to its default. Config state is shared, so values put in one
 * test remain for the others.
 */
package bratenia.ccma.application.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.AppPaths;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

/** Preference defaults, typed values, listeners and the properties file. */
class ConfigTest
{
	@Test
	void defaultsHaveTheirTypes()
	{
		assertEquals(5, Config.getInt("refeditor.recentfile.count"));
		assertTrue(Config.getBoolean("profiler.autofit.showAutofitWarning"));
		assertEquals(0.985, Config.getDouble("profiler.sc.ratio"));
		assertEquals(Color.RED, Config.getColor("processor.color.csi"));
		assertEquals("COSINE", Config.getString("profiler.snapper.costfunction"));
		// An unknown key throws rather than returning null.
		assertThrows(IllegalArgumentException.class, () -> Config.getString("no.such.preference"));
	}

	@Test
	void putTellsListenersAndIsSaved() throws Exception
	{
		List<String> told = new ArrayList<>();
		PreferenceListener listener = told::add;
		Config.addListener(listener, "profiler.autofit.snappingloops");
		Config.put("profiler.autofit.snappingloops", 7);
		// The second put stores the same value, and the color key has no listener. The single
		// entry expected in told shows that an unchanged value tells no one.
		Config.put("profiler.autofit.snappingloops", 7);
		Config.put("processor.color.subline", Color.web("#336699"));
		Config.removeListener(listener);
		// After removal the listener hears nothing more, but the value is still stored and saved.
		Config.put("profiler.autofit.snappingloops", 8);

		assertEquals(List.of("profiler.autofit.snappingloops"), told);
		assertEquals(8, Config.getInt("profiler.autofit.snappingloops"));
		assertEquals(Color.web("#336699"), Config.getColor("processor.color.subline"));
		String saved = Files.readString(AppPaths.getBasePath().resolve("preferences.properties"));
		// The file content is the failure message, so a mismatch shows what was saved.
		assertTrue(saved.contains("profiler.autofit.snappingloops=8"), saved);
	}

	@Test
	void valueThatDoesNotParseGivesTheDefault()
	{
		Config.put("profiler.conclinearfit.resolution", "many");
		// "many" does not parse as an int, so getInt is expected to return the default of 1.
		assertEquals(1, Config.getInt("profiler.conclinearfit.resolution"));
	}
}
