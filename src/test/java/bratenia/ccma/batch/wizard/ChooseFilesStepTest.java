/*
 * Tests the file choice step of the batch wizard, built on a profiler fixture opened in a
 * temporary folder that holds sample.cnx. The step's first two FileChooserFields are taken as the
 * profile field and the targets field. choose() feeds paths through the field's private select
 * method, as its file chooser does. The results are loaded in the background, so each test waits
 * on the wizard model, for at most ten seconds, before asserting.
 */
package bratenia.ccma.batch.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.common.ui.form.FileChooserField;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.ProfilerFixture;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/** Q3: the files of a profile import (B4): folders are searched for .cnx files, the profile file is read. */
class ChooseFilesStepTest
{
	@TempDir
	Path dir;

	private BatchContext host;
	private PageHost<BatchEditConfig> wizard;
	private FileChooserField profileField;
	private FileChooserField targetsField;

	@BeforeEach
	void open() throws Exception
	{
		host = ProfilerFixture.open(dir);
		Checks.run(() ->
			{
				wizard = new PageHost<>(new BatchEditConfig(), "Import", false, host.getWindow());
				ChooseFilesStep step = new ChooseFilesStep(host, wizard);
				wizard.addPage(step);
				VBox fields = (VBox) step.getChildren().get(0);
				// Relies on the step's first child being a VBox whose first field is the profile
				// and whose second is the targets.
				profileField = (FileChooserField) fields.getChildren().get(0);
				targetsField = (FileChooserField) fields.getChildren().get(1);
			});
	}

	@AfterEach
	void close() throws Exception
	{
		ProfilerFixture.close(host);
	}

	/** Chooses files in the field as the user does in its file chooser. */
	static void choose(FileChooserField field, Path... files)
	{
		Checks.run(() ->
			{
				try
					{
						// select is private, so it is called by reflection; any failure fails the
						// test as an IllegalStateException.
						Method select = FileChooserField.class.getDeclaredMethod("select", List.class);
						select.setAccessible(true);
						select.invoke(field, List.of(files));
					}
				catch (ReflectiveOperationException e)
					{
						throw new IllegalStateException(e);
					}
			});
	}

	@Test
	void foldersAreSearchedAndTheProfileIsRead() throws Exception
	{
		// Builds targets/sub/b.cnx, targets/a.cnx and targets/notes.txt, then chooses the targets
		// folder. Only the two .cnx files, including the one in the subfolder, are expected.
		Path targets = Files.createDirectories(dir.resolve("targets/sub"));
		Files.copy(dir.resolve("sample.cnx"), targets.resolve("b.cnx"));
		Files.copy(dir.resolve("sample.cnx"), targets.resolveSibling("a.cnx"));
		Files.writeString(targets.resolveSibling("notes.txt"), "not a .cnx file");
		BatchEditConfig model = wizard.getModel();

		choose(targetsField, targets.getParent());
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !model.getCnxFiles().isEmpty());
		assertEquals(Set.of(targets.resolve("b.cnx"), targets.resolveSibling("a.cnx")), model.getCnxFiles());

		choose(profileField, dir.resolve("sample.cnx"));
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !model.getProfiles().isEmpty());
		WaitForAsyncUtils.waitForFxEvents();
		// Reading the profile fills the compound source with the fixture's active keys and sets
		// the ideal transforms, after which the step is valid; the step is the field's
		// grandparent.
		assertEquals(host.getMetadata().getMetaProfile().activeKeys(), model.getCompoundSrc().getAll());
		assertTrue(wizard.getModel().getIdealTransformsMp() != null);
		assertTrue(((ChooseFilesStep) profileField.getParent().getParent()).isValid());
	}

	@Test
	void unreadableChoicesAreRefused() throws Exception
	{
		BatchEditConfig model = wizard.getModel();
		Path empty = Files.createDirectories(dir.resolve("empty"));
		choose(targetsField, empty);
		// An empty folder yields no .cnx files.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> model.getChosenFiles().length == 0);
		assertTrue(model.getCnxFiles().isEmpty());

		// A .cnx file that is not a zip brings up the "Cannot read the file" dialog, and nothing
		// is taken into the model.
		choose(profileField, Files.writeString(dir.resolve("bad.cnx"), "not a zip"));
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> errorDialog() != null);
		Checks.run(() -> errorDialog().close());
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(model.getCompoundSrc().getAll().isEmpty());
		assertTrue(model.getProfiles().isEmpty());
	}

	private static Stage errorDialog()
	{
		// The array lets the lambda hand out the window, since the search runs inside Checks.run.
		Stage[] found = new Stage[1];
		Checks.run(() -> Window.getWindows().stream()
			.filter(w -> w instanceof Stage && "Cannot read the file".equals(((Stage) w).getTitle()))
			.findFirst().ifPresent(w -> found[0] = (Stage) w));
		return found[0];
	}
}
