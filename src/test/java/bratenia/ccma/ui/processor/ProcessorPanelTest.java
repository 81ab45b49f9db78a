/*
 * Builds the Processor preferences page against a temporary home and loads the stored settings. It
 * enters an invalid and then a valid zoom range, checking the validation state at each step, and
 * saves. It then checks that the saved value reached a .properties file under that home. All work
 * on the panel runs inside one Checks.run call, and the file check runs after it.
 */
package bratenia.ccma.ui.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.common.fx.control.field.RangeField;
import bratenia.ccma.ui.PreferencesContext;
import bratenia.ccma.ui.PreferencesView;
import bratenia.ccma.ui.status.ValidationState;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Processor preferences page: loads the stored settings, refuses an invalid range, saves a change. */
class ProcessorPanelTest
{
	@BeforeAll
	static void setUp() throws Exception
	{
		// The home property is set before the toolkit starts and before any Config use in this
		// class, so the saved settings land in the temporary directory that stored searches.
		System.setProperty("bratenia.home", Files.createTempDirectory("prefs").toString());
		try
			{
				// Platform.startup throws IllegalStateException when the toolkit is already
				// running, for example when another test class started it, so that case is
				// ignored.
				Platform.startup(() -> { });
			}
		catch (IllegalStateException alreadyStarted)
			{
				// toolkit already running
			}
	}

	/**
	 * Searches depth first, checking the node itself before its children. A TabPane is searched
	 * through the content of each of its tabs instead of through its children.
	 */
	private static <T> List<T> find(Node node, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		if (type.isInstance(node))
			{
				found.add(type.cast(node));
			}
		if (node instanceof TabPane)
			{
				((TabPane) node).getTabs().forEach(t -> found.addAll(find(t.getContent(), type)));
			}
		else if (node instanceof Parent)
			{
				((Parent) node).getChildrenUnmodifiable().forEach(c -> found.addAll(find(c, type)));
			}
		return found;
	}

	@Test
	void loadValidateSave() throws Exception
	{
		Checks.run(() ->
			{
				// The callback given to ValidationState does nothing here; the test reads the
				// state's flags directly.
				ValidationState state = new ValidationState(() -> { });
				ProcessorPanel panel = new ProcessorPanel(new PreferencesContext(new PreferencesView(null), state));
				panel.loadSettings();
				// The first RangeField on the page is taken as the zoom range, and the checkbox is
				// the one whose text starts with "Initial zoom".
				RangeField zoom = find(panel, RangeField.class).get(0);
				CheckBox useZoom = find(panel, CheckBox.class).stream().filter(c -> c.getText().startsWith("Initial zoom")).findFirst().get();
				assertFalse(state.isInvalid());
				assertFalse(state.isModified());
				// The loaded upper end equals the stored left value, so left maps to the upper end
				// and right to the lower end.
				assertEquals(Config.getDouble("processor.initial.zoom.left"), zoom.getValue().upper());

				// An end that does not parse makes the state invalid and sets a message.
				zoom.setText("3 - abc");
				assertTrue(state.isInvalid());
				assertNotNull(state.getMessage());

				useZoom.setSelected(true);
				// Entered as "0.5 - 10", this saves 10.0 as left and 0.5 as right, and the valid
				// range clears the message.
				zoom.setText("0.5 - 10");
				assertFalse(state.isInvalid());
				assertNull(state.getMessage());
				assertTrue(state.isModified());

				panel.saveSettings();
				assertTrue(Config.getBoolean("processor.initial.zoom.enabled"));
				assertEquals(10.0, Config.getDouble("processor.initial.zoom.left"));
				assertEquals(0.5, Config.getDouble("processor.initial.zoom.right"));
			});
		// The saved value must appear as an exact line in some .properties file under the home.
		assertTrue(stored("processor.initial.zoom.left=10.0"));
	}

	private static boolean stored(String line) throws Exception
	{
		// The walk is closed by try-with-resources, and the first file containing the line returns
		// true at once.
		try (var files = Files.walk(Path.of(System.getProperty("bratenia.home"))))
			{
				for (Path p : (Iterable<Path>) files::iterator)
					{
						if (p.toString().endsWith(".properties") && Files.readAllLines(p).contains(line))
							{
								return true;
							}
					}
			}
		return false;
	}
}
