/*
 * Tests the compound source page of the batch edit wizard. A profiler fixture is opened with two
 * compounds selected, and a wizard is shown whose model is set to the STAR operation. Its page is
 * given levels 500 and 600. Each test picks a source by firing the radio button whose text starts
 * with a message, or by entering a path. It then checks the compound set the model holds and that
 * the page is valid.
 */
package bratenia.ccma.batch.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerFixture;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.spec.LevelSpec;
import bratenia.utils.checks.Checks;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/** Q3: the compound source of the batch edits: the compound table's selection, a profiled file, the library. */
class CompoundSourcePageTest
{
	@TempDir
	Path dir;

	private BatchContext host;
	private List<ClusterKey> selected;
	private BatchEditConfig model;
	private CompoundSourcePage page;

	@BeforeEach
	void open() throws Exception
	{
		host = ProfilerFixture.open(dir);
		// Selects two compounds in the fixture's compound table; they are what the table selection
		// source must return.
		selected = ProfilerFixture.select(host, 2);
		Checks.run(() ->
			{
				PageHost<BatchEditConfig> wizard = new PageHost<>(new BatchEditConfig(), "Edit", false, host.getWindow());
				model = wizard.getModel();
				model.setOperation(BatchEditConfig.Operation.STAR);
				page = new CompoundSourcePage(host, wizard, new TreeSet<>(List.of(500, 600)));
				wizard.addPage(page);
				wizard.getWindow().show();
			});
	}

	@AfterEach
	void close() throws Exception
	{
		ProfilerFixture.close(host);
	}

	private RadioButton radio(String text)
	{
		// Finds the radio button by text prefix; if none matches, orElseThrow throws
		// NoSuchElementException.
		return (RadioButton) page.lookupAll(".radio-button").stream()
			.filter(r -> ((RadioButton) r).getText().startsWith(text)).findFirst().orElseThrow();
	}

	@Test
	void compoundTableSelection()
	{
		Checks.run(() -> radio(Messages.batchEditWiz3fromCompoundTableChoice$).fire());
		assertEquals(Set.copyOf(selected), model.getCompoundSrc().getAll());
		// A table selection is a set of compounds, not a region.
		assertFalse(model.isCompoundSrcRegion());
		assertTrue(page.isValid());
	}

	@Test
	void profiledFile() throws Exception
	{
		Checks.run(() ->
			{
				TextField path = (TextField) page.lookup(".text-field");
				path.setText(dir.resolve("sample.cnx").toString());
				// Typing a path and firing an action event makes the page read the file, which
				// finishes in the background.
				path.fireEvent(new ActionEvent());
			});
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !model.getProfiles().isEmpty());
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(host.getMetadata().getMetaProfile().activeKeys(), model.getCompoundSrc().getAll());
		assertTrue(page.isValid());
	}

	@Test
	void libraryReferenceSets()
	{
		Checks.run(() -> radio(Messages.batchEditWiz3refCompsChoice$).fire());
		CompoundSet source = model.getCompoundSrc();
		// The reference sets choice gives a LevelSpec with index 600, one of the two levels passed
		// to the page, and it holds both selected compounds.
		assertEquals(600, ((LevelSpec) source).getIndex());
		assertTrue(selected.stream().allMatch(source::contains));

		// The combo box is the second child next to the radio button. Choosing its first entry
		// gives a MissingCompoundSet, and the page is still valid.
		Checks.run(() -> ((ComboBox<?>) radio(Messages.batchEditWiz3refCompsChoice$).getParent().getChildrenUnmodifiable()
			.get(1)).getSelectionModel().select(0));
		assertTrue(model.getCompoundSrc() instanceof BatchEditConfig.MissingCompoundSet);
		assertTrue(page.isValid());

		Checks.run(() -> radio(Messages.batchEditWiz3compoundSetChoice$).fire());
		// The compound set choice gives the fixture's active keys.
		assertEquals(host.getMetadata().getMetaProfile().activeKeys(), model.getCompoundSrc().getAll());
	}
}
