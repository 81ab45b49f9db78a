/*
 * Drives the compound filter dialog of a Profiler host opened from a temporary folder. Each dialog
 * is opened by firing the filter action on the FX thread and waiting for a stage with the dialog's
 * title. Controls are then read or changed inside Checks.run, and the dialog is closed by pressing
 * its buttons by label. The first test filters by the region of the first active compound and
 * reopens the dialog to read the filter back. The second picks the single-value option with
 * nothing entered. Each host is closed in a finally block, so a failed assertion still releases
 * it.
 */
package bratenia.ccma.profiler.core.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.FormatSettings;
import bratenia.ccma.common.fx.control.field.RangeField;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.ProfilerFixture;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;
import bratenia.utils.range.Range;

import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/** The location filter: a ppm range chosen in its dialog filters the compound table, and is read back. */
class LocationFilterTaskTest
{
	@TempDir
	Path dir;

	@Test
	void rangeFromTheDialogFiltersTheCompoundTable() throws Exception
	{
		// Closed in the finally block below, so the host is released even when an assertion or
		// lookup throws.
		BatchContext host = ProfilerFixture.open(dir);
		try
		{
			MetaProfile profile = host.getMetadata().getMetaProfile();
			ClusterKey key = profile.activeKeys().first();
			// The settings of the first active compound are bound to the host's spectrum and
			// profile so that getRegion works on the document's real data.
			AlignmentSettings placed = new AlignmentSettings(host.getMetadata().getLookup().getSettings(key));
			placed.setSpectrum(host.getMetadata().getSpectrum());
			placed.setProfile(profile);
			Range region = placed.getRegion(0, false);
			// The range text is built with the same default format the dialog uses, so the field's
			// text when the dialog is reopened can be compared to this string exactly.
			String text = FormatSettings.DEFAULT_FORMAT.format(region.lower()) + " - "
				+ FormatSettings.DEFAULT_FORMAT.format(region.upper());
			// Row count before filtering, kept so the filter can be shown to remove rows while
			// keeping the chosen compound.
			int all = host.getTable().getItems().size();

			Stage dialog = open(host);
			Checks.run(() -> field(dialog).setText(text));
			FxWindows.press(dialog, "OK");
			// Lets the events queued by pressing OK finish before the table and the input box are
			// read.
			WaitForAsyncUtils.waitForFxEvents();
			// The input box's helper text starting with "@ " is taken as the sign that a location
			// filter is in force.
			assertTrue(host.getInputBox().getHelper().getText().startsWith("@ "));
			assertTrue(host.getTable().getItems().size() < all);
			assertTrue(host.getTable().getItems().stream().anyMatch(r -> r.getKey().equals(key)));

			// opened again, the dialog shows the filter in force, and OK waits for a change
			Stage again = open(host);
			// One-element arrays carry values out of the lambda, since a lambda can only capture
			// effectively final locals.
			boolean[] okDisabled = new boolean[1];
			String[] shown = new String[1];
			Checks.run(() ->
			{
				shown[0] = field(again).getText();
				// The OK button is found by its label among all controls with the button style
				// class; orElseThrow fails the test if there is none.
				okDisabled[0] = again.getScene().getRoot().lookupAll(".button").stream()
					.filter(n -> "OK".equals(((Button) n).getText())).findFirst().orElseThrow()
					.isDisabled();
			});
			// Cancel is pressed before asserting, so the dialog is already closed whichever way
			// the assertions go.
			FxWindows.press(again, "Cancel");
			assertEquals(text, shown[0]);
			assertTrue(okDisabled[0]);
		}
		finally
		{
			ProfilerFixture.close(host);
		}
	}

	@Test
	void singlePpmValueLeftEmptyCannotBeChosen() throws Exception
	{
		BatchContext host = ProfilerFixture.open(dir);
		try
		{
			Stage dialog = open(host);
			boolean[] okDisabled = new boolean[1];
			Checks.run(() ->
			{
				// The single-value radio button is found by its localized label, so the test
				// follows the message text rather than a fixed string.
				RadioButton single = (RadioButton) dialog.getScene().getRoot().lookupAll(".radio-button").stream()
					.filter(n -> ProfilerMessages.filterCompoundsDialogSingleLabel$.equals(((RadioButton) n).getText()))
					.findFirst().orElseThrow();
				// Firing selects the option with its value left empty, which must leave OK
				// disabled.
				single.fire();
				okDisabled[0] = dialog.getScene().getRoot().lookupAll(".button").stream()
					.filter(n -> "OK".equals(((Button) n).getText())).findFirst().orElseThrow().isDisabled();
			});
			FxWindows.press(dialog, "Cancel");
			assertTrue(okDisabled[0]);
		}
		finally
		{
			ProfilerFixture.close(host);
		}
	}

	private static Stage open(BatchContext host) throws InterruptedException
	{
		// The action is fired on the FX thread while the test thread waits below for the dialog to
		// appear.
		Platform.runLater(() -> host.getActions().filterCompoundAction.fire());
		Stage dialog = FxWindows.await(s -> ProfilerMessages.filterCompoundsDialogTitle$.equals(s.getTitle()));
		// Turns a null result from the wait into a test failure.
		assertTrue(dialog != null);
		return dialog;
	}

	private static RangeField field(Stage dialog)
	{
		// Looks up by the text-field style class and then keeps only RangeField instances, so any
		// other text field in the dialog is skipped.
		return (RangeField) dialog.getScene().getRoot().lookupAll(".text-field").stream()
			.filter(n -> n instanceof RangeField).findFirst().orElseThrow();
	}
}
