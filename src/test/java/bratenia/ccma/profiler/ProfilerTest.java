/*
 * Drives a Profiler window, held in the shared field host, through its menus, table, sets list,
 * navigator, graph canvas and dialogs, then checks the results in its Metadata and controls. Each
 * test opens a document, either the shipped sample copied into the per-test folder by
 * ProfilerFixture or a file the test writes itself, and the AfterEach method disposes the window.
 * The await helper polls a condition and fails the test if it never holds, and answer uses it to
 * find and press a dialog button by its text. Tests that change Config keys or a thread's
 * exception handler reset them in finally blocks, so later tests start from the same preferences.
 */
package bratenia.ccma.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.data.samples.SampleArgs;
import bratenia.ccma.app.ui.compound.table.CompoundColumn;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.graphview.ClusterNavigator;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.ph.csi.MolecularWeight;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.analysis.samples.CnxSampleAction;
import bratenia.ccma.profiler.core.tasks.file.CloseSpectrumTask;
import bratenia.ccma.profiler.core.tasks.file.OpenSpectrumTask;
import bratenia.ccma.profiler.core.tasks.file.SaveSpectrumTask;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.profiler.core.tasks.batch.ImportMetaProfileTask;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.core.quantity.ConcentrationUnit;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spectrum.edit.SetCommentAction;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.control.TextArea;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The Profiler's start, documents, view actions and spectrum details edits. */
class ProfilerTest
{
	/**
	 * A fresh folder for each test, which holds the sample copy (sample.cnx) and any document,
	 * profile or plain file a test writes.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by openSample, open or a test directly; it stays null if a test opens nothing, and
	 * ProfilerFixture.close skips a null context.
	 */
	private BatchContext host;

	@BeforeAll
	static void toolkit() throws Exception
	{
		// Starts the JavaFX toolkit once for the class, before any test builds a BatchContext.
		FxToolkit.registerPrimaryStage();
	}

	@AfterEach
	void close() throws Exception
	{
		// Runs after failed tests too, so a window left open by one test does not show up in the
		// window searches of the next.
		ProfilerFixture.close(host);
	}

	/** Starts the Profiler with the shipped sample document. */
	private BatchContext openSample() throws Exception
	{
		// Assigns the field as well as returning it, so the AfterEach method disposes this window.
		return host = ProfilerFixture.open(dir);
	}

	/**
	 * Does what ProfilerFixture.open does, but for a document the test has written itself rather
	 * than the sample copy.
	 */
	private BatchContext open(Path file)
	{
		Checks.run(() -> host = new BatchContext());
		new OpenSpectrumTask(host, file).run();
		// Lets the UI updates queued by the open run before the caller reads the table.
		WaitForAsyncUtils.waitForFxEvents();
		return host;
	}

	// the condition is read on the graphics thread, where the controls it reads change
	private static void await(BooleanSupplier condition)
	{
		// A one-element array, because the lambda cannot assign a local variable.
		boolean[] met = new boolean[1];
		Runnable read = () -> Checks.run(() -> met[0] = condition.getAsBoolean());
		// At most 200 rounds of 50 ms, about 10 seconds, and the loop stops at the first round
		// where the condition holds. The condition is first read after one sleep, so each call
		// waits at least 50 ms.
		for (int i = 0; i < 200 && !met[0]; i++)
		{
			WaitForAsyncUtils.sleep(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			WaitForAsyncUtils.waitForFxEvents();
			read.run();
		}
		// A condition that never held fails the test here, instead of the caller going on with a
		// stale state.
		assertTrue(met[0]);
	}

	/** Waits for a dialog and presses its button with the given text. */
	private static void answer(String button)
	{
		Button[] found = new Button[1];
		await(() ->
		{
			// Looks through every showing window whose scene root is a DialogPane, maps each
			// button type to its button node and keeps the first button whose text matches
			// exactly, so with two such dialogs the first window listed wins.
			Checks.run(() -> Window.getWindows().stream().filter(Window::isShowing)
				.map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
				.flatMap(p -> ((DialogPane) p).getButtonTypes().stream().map(((DialogPane) p)::lookupButton))
				.filter(b -> b instanceof Button && button.equals(((Button) b).getText()))
				.findFirst().ifPresent(b -> found[0] = (Button) b));
			return found[0] != null;
		});
		// Presses the button found, which closes the dialog with that button's result.
		Checks.run(found[0]::fire);
	}

	@Test
	void startShowsMenusGraphTableAndSample() throws Exception
	{
		openSample();
		MenuBar bar = (MenuBar) host.getWindow().getScene().lookup(".menu-bar");
		// Mnemonic underscores are stripped, so a menu text such as "_File" compares as "File".
		assertEquals(List.of("File", "Edit", "View", "Fit", "Batch", "Tools", "Debug"),
			bar.getMenus().stream().map(m -> m.getText().replace("_", "")).collect(Collectors.toList()));
		assertNotNull(host.getMetadata().getSpectrum());
		// The sample document has 7 compounds. Later tests rely on this count for the active keys,
		// select all and the auto-activated set.
		assertEquals(7, host.getTable().getItems().size());
		// with no compound selected, neither line has a compound to snap
		assertFalse(host.getActions().snapOnSumLineAction.isEnabled());
		assertFalse(host.getActions().snapOnSubtractionLineAction.isEnabled());
		// The title names the copied file, not the resource it was copied from.
		assertTrue(host.getWindow().getTitle().endsWith("sample.cnx"));
		assertTrue(host.getWindow().getScene().getRoot().lookupAll(".label").stream()
			.anyMatch(l -> ((javafx.scene.control.Label) l).getText().startsWith("Sum line area:")));
	}

	@Test
	void welcomeSampleIsGatedAndOpensBehindTheCheck()
	{
		Checks.run(() -> host = new BatchContext());
		// With no document given, a window holding a hyperlink opens. The loop below finds it by
		// polling every showing window.
		host.openDocument(null);
		javafx.scene.control.Hyperlink[] link = new javafx.scene.control.Hyperlink[1];
		await(() ->
		{
			Checks.run(() -> Window.getWindows().stream().filter(Window::isShowing)
				.map(w -> w.getScene().getRoot().lookup(".hyperlink")).filter(n -> n != null)
				.findFirst().ifPresent(n -> link[0] = (javafx.scene.control.Hyperlink) n));
			return link[0] != null;
		});
		// The sample link starts disabled, so the test closes that window and runs the sample
		// action directly.
		assertTrue(link[0].isDisabled());
		answer("Close");
		// The SAMPLE argument names the shipped document. The open completes asynchronously, hence
		// the await that follows.
		new CnxSampleAction(host, new SampleArgs(Map.of(SampleArgs.SAMPLE, "profiler.cnx"))).run();
		await(() -> host.getMetadata().getSpectrum() != null);
		assertEquals(7, host.getMetadata().getMetaProfile().activeCount());
	}

	@Test
	void saveAndReopenKeepsTheProfile() throws Exception
	{
		openSample();
		MetaProfile profile = host.getMetadata().getMetaProfile();
		ClusterKey key = profile.activeKeys().first();
		// A state change on the first active key marks the document as modified, and its value of
		// 2.5 is read back from disk below.
		Checks.run(() -> profile.setState(key, Classification.of(2.5)));
		assertTrue(host.getMetadata().isModified());
		Path copy = dir.resolve("copy.cnx");
		// Points the source at a new file, so the save does not overwrite the sample copy.
		Checks.run(() -> host.getMetadata().setSource(copy));
		new SaveSpectrumTask(host, false).run();
		assertFalse(host.getMetadata().isModified());
		// Reads the saved file independently through CnxFiles, proving the state reached the disk
		// and not just the model.
		assertEquals(2.5, CnxFiles.read(copy).profile().getState(key).getValue());
	}

	@Test
	void compoundMissingFromLibraryIsListedAsMissing() throws Exception
	{
		// Reads the shipped resource itself rather than a copy, then writes a changed copy for the
		// test to open.
		SampleFile sample = CnxFiles.read(Path.of(getClass().getResource("/samples/profiler.cnx").toURI()));
		// A key with a random id, which the table is expected to flag as missing.
		ClusterKey unknown = new ClusterKey(UUID.randomUUID(), 5L, "Unobtainium");
		sample.profile().setState(unknown, Classification.of(1.0));
		Path file = dir.resolve("missing.cnx");
		assertTrue(CnxFiles.write(file, sample));
		open(file);
		// indexOf gives -1 if the key is absent, and the get on the next line would then throw.
		int row = host.getTable().getItems().stream().map(r -> r.getKey()).collect(Collectors.toList()).indexOf(unknown);
		assertEquals("Unobtainium", host.getTable().getItems().get(row).getName());
		TableColumn<?, ?> status = column(CompoundColumn.STATUS);
		// Scrolls to the row above, so the missing row and its neighbours are rendered. The table
		// only creates cells for visible rows, and only those cells are found by lookupAll.
		Checks.run(() -> host.getTable().scrollTo(row - 1));
		WaitForAsyncUtils.waitForFxEvents();
		Map<Integer, String> shown = new HashMap<>();
		// Maps each rendered, non-empty status cell's row index to its text.
		Checks.run(() -> host.getTable().lookupAll(".table-cell").stream().map(c -> (TableCell<?, ?>) c)
			.filter(c -> c.getTableColumn() == status && !c.isEmpty()).forEach(c -> shown.put(c.getIndex(), c.getText())));
		assertEquals(Messages.cmpTableCompoundMissingText$, shown.remove(row));
		// The other rows must exist, so the check is not vacuous, and each must show a blank
		// status.
		assertTrue(!shown.isEmpty() && shown.values().stream().allMatch(String::isEmpty), shown.toString());
	}

	private TableColumn<ChannelRule, ?> column(CompoundColumn type)
	{
		// Columns are matched by the CompoundColumn stored as their user data, not by header text.
		// get throws if no column carries that type.
		return host.getTable().getColumns().stream().filter(c -> c.getUserData() == type).findFirst().get();
	}

	@Test
	void libraryGivesTheCompoundsWeightsAndFormulae() throws Exception
	{
		openSample();
		for (int row = 0; row < host.getTable().getItems().size(); row++)
		{
			// Every row must have a known molecular weight and a formula.
			assertFalse(((MolecularWeight) column(CompoundColumn.MOL_WEIGHT).getCellObservableValue(row).getValue()).isUnknown());
			assertFalse(String.valueOf(column(CompoundColumn.MOL_FORUMLA).getCellObservableValue(row).getValue()).isEmpty());
		}
	}

	@Test
	void compoundSetActivatedAutomaticallyIsSelectedOnOpen() throws Exception
	{
		openSample();
		// Fully qualified because the imported Messages is the core class, while this set name
		// comes from the profiler package's class.
		String all = bratenia.ccma.profiler.Messages.cslistMPCompoundAllSetName$;
		@SuppressWarnings("unchecked")
		ListView<CompoundSet> sets = (ListView<CompoundSet>) host.getWindow().getScene().lookup(".list-view");
		try
		{
			Checks.run(() -> sets.getSelectionModel().select(0));
			// Turns auto-activation on for the first set, after which its name appears in the
			// comma-separated Config value.
			toggleAutoSelect(sets, sets.getItems().get(0));
			assertTrue(List.of(Config.getString("profiler.autoactive.cmpsets").split(",")).contains(all));
			// the menu of an empty cell toggles no set: not the one its last opening was for
			toggleAutoSelect(sets, null);
			assertTrue(List.of(Config.getString("profiler.autoactive.cmpsets").split(",")).contains(all));
			// Reopens the same copy. Auto-activation must select only the all-compounds set, and
			// with it all 7 keys.
			new OpenSpectrumTask(host, dir.resolve("sample.cnx")).run();
			await(() -> sets.getSelectionModel().getSelectedItems().stream().map(CompoundSet::getName)
				.collect(Collectors.toList()).equals(List.of(all)) && host.getMetadata().getSelectedKeys().size() == 7);
		}
		finally
		{
			// Clears the key, so later tests do not open documents with sets auto-activated.
			Config.put("profiler.autoactive.cmpsets", "");
		}
	}

	/** Opens the compound sets menu on the cell showing the set (null: an empty cell) and chooses its first item. */
	private static void toggleAutoSelect(ListView<CompoundSet> sets, CompoundSet set)
	{
		Checks.run(() ->
		{
			// Cells are matched by item identity, so a null set matches an empty cell. get throws
			// if no such cell is rendered.
			Node cell = sets.lookupAll(".list-cell").stream()
				.filter(c -> ((ListCell<?>) c).getItem() == set).findFirst().get();
			Event.fireEvent(cell, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
		});
		ContextMenu[] menu = new ContextMenu[1];
		await(() ->
		{
			// Context menus are windows, so the first showing one is taken.
			Checks.run(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
				.findFirst().ifPresent(w -> menu[0] = (ContextMenu) w));
			return menu[0] != null;
		});
		Checks.run(() ->
		{
			menu[0].getItems().get(0).fire();
			// Hidden explicitly, so a later search cannot find this menu still showing.
			menu[0].hide();
		});
	}

	@Test
	void closeAsksToSaveAndSavingToAnUnwritableFolderFails() throws Exception
	{
		openSample();
		// Only a modified document makes the close ask whether to save.
		Checks.run(() -> host.getMetadata().setModified(true));
		// Runs off the test thread, so the test stays free to press the dialog's button.
		CompletableFuture.runAsync(new CloseSpectrumTask(host, true));
		answer(ProfilerMessages.cancelText$);
		await(() -> host.getMetadata().getSpectrum() != null);
		// A plain file used as a folder: the path below it has a file as its parent, so the save
		// must fail.
		Path folder = Files.writeString(dir.resolve("plain-file"), "");
		Checks.run(() -> host.getMetadata().setSource(folder.resolve("a.cnx")));
		CompletableFuture<Void> close = CompletableFuture.runAsync(new CloseSpectrumTask(host, true));
		// Save is chosen first; the failure then shows a dialog that is dismissed with OK.
		answer(ProfilerMessages.saveText$);
		answer("OK");
		// Waits for the close task to end. Because the save failed, the document is still open.
		close.join();
		assertNotNull(host.getMetadata().getSpectrum());
		CompletableFuture.runAsync(new CloseSpectrumTask(host, true));
		// Closing without saving discards the changes and empties the model.
		answer(ProfilerMessages.dontSaveText$);
		await(() -> host.getMetadata().getSpectrum() == null);
	}

	@Test
	void viewActionsChangeWhatTheyName() throws Exception
	{
		openSample();
		// The starting state is read first, because the action toggles it and the test only
		// expects a change.
		boolean shown = host.getActions().sumLineDefinition.isSelected();
		Checks.run(host.getActions().sumLineAction::fire);
		await(() -> host.getActions().sumLineDefinition.isSelected() != shown);
		Checks.run(host.getActions().subtractionLineAction::fire);
		await(() -> host.getActions().subtractionLineDefinition.isSelected());
		Checks.run(host.getActions().micromolPerLitreAction::fire);
		await(() -> host.getMetadata().getConcentrationUnit() == ConcentrationUnit.MICROMOL_PER_LITRE);
		// Column 1's header shows the concentration unit, here µM.
		assertTrue(host.getTable().getColumns().get(1).getText().contains("\u00b5M"));
		BatchContext[] next = new BatchContext[1];
		try
		{
			Checks.run(() -> next[0] = new BatchContext());
			// A new window reads the unit from Config, proving the choice was stored as a
			// preference.
			assertEquals(ConcentrationUnit.MICROMOL_PER_LITRE, next[0].getMetadata().getConcentrationUnit());
		}
		finally
		{
			ProfilerFixture.close(next[0]);
			// Resets the unit to mmol/L, so other tests start with it.
			Config.put("profiler.concentration.units", ConcentrationUnit.MMOL_PER_LITRE.getKey());
		}
		Checks.run(host.getActions().toggleClusterNavigatorAction::fire);
		await(() -> host.getMetadata().isClusterNavigatorShown());
	}

	@Test
	void selectingRowsSelectAllAndRestoreGiveTheTableAndTheModelTheSameKeys() throws Exception
	{
		openSample();
		List<Throwable> errors = new java.util.ArrayList<>();
		Thread.UncaughtExceptionHandler[] handler = new Thread.UncaughtExceptionHandler[1];
		Checks.run(() -> handler[0] = Thread.currentThread().getUncaughtExceptionHandler());
		// Swaps the handler inside Checks.run and keeps the old one, so that exceptions left
		// uncaught on that thread during selection changes are collected instead of lost.
		Checks.run(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e)));
		// The table and the model agree when the table's selected compounds, taken as a set, equal
		// the model's selected keys.
		BooleanSupplier same = () -> Set.copyOf(host.getTable().getSelectedCompounds()).equals(host.getMetadata().getSelectedKeys());
		try
		{
			// Rows 1 and 3 give two keys.
			Checks.run(() -> host.getTable().getSelectionModel().selectIndices(1, 3));
			assertEquals(2, host.getMetadata().getSelectedKeys().size());
			assertTrue(same.getAsBoolean());
			Checks.run(host.getActions().rememberSelectionAction::fire);
			Checks.run(host.getActions().selectAllAction::fire);
			await(() -> host.getMetadata().getSelectedKeys().size() == 7 && same.getAsBoolean());
			Checks.run(host.getActions().restoreSelectionAction::fire);
			await(() -> host.getMetadata().getSelectedKeys().size() == 2 && same.getAsBoolean());
			// A profile change event must not desynchronise the table and the model.
			Checks.run(() -> host.getMetadata().fire(Metadata.Key.PROFILE));
			assertTrue(same.getAsBoolean());
		}
		finally
		{
			Checks.run(() -> Thread.currentThread().setUncaughtExceptionHandler(handler[0]));
		}
		// Checked after the original handler is back, so a failure here does not leave the swapped
		// handler in place.
		assertEquals(List.of(), errors);
	}

	@Test
	void navigatorAndGraphClickSelectAClusterOfTheSelectedCompound() throws Exception
	{
		openSample();
		Metadata md = host.getMetadata();
		// A compound with at least two clusters, so that cluster index 1 exists for the graph
		// click.
		ClusterKey key = md.getMetaProfile().activeKeys().stream()
			.filter(k -> md.getLookup().getSettings(k).getClusterCount() > 1).findFirst().get();
		Checks.run(() -> md.setSelectedKeys(List.of(key)));
		Checks.run(host.getActions().toggleClusterNavigatorAction::fire);
		ClusterNavigator navigator = (ClusterNavigator) ((BorderPane) host.getWindow().getScene().getRoot()).getLeft();
		await(navigator::isVisible);
		ListView<?> list = (ListView<?>) navigator.lookup(".list-view");
		// The navigator lists one entry per cluster of the selected compound.
		assertEquals(md.getLookup().getSettings(key).getClusterCount(), list.getItems().size());
		Checks.run(() -> list.getSelectionModel().select(0));
		assertEquals(Set.of(new AlignmentSpec(key, 0)), md.getSelectedClusterSpecs());
		await(() -> host.getActions().configureClusterLimitsAction.isEnabled() && host.getActions().batchAlignAction.isEnabled()
			&& host.getActions().batchSnapSelectedClustersAction.isEnabled());
		await(() -> host.spectra().lookupAll(".label").stream().map(l -> ((Label) l).getText())
			.collect(Collectors.toSet()).containsAll(List.of("1 cluster selected", "Not transformed")));
		// a click on the compound's second cluster in the graph hovers and selects it
		Canvas canvas = (Canvas) host.spectra().getChildren().get(0);
		Spectrum spectrum = md.getSpectrum();
		// The x coordinate is the centre of cluster 1 converted from ppm to points, times the
		// canvas width per point. For example, a 1000-pixel canvas over 500 points puts point 120
		// at x = 240, which is then mapped to scene coordinates.
		Point2D at = canvas.localToScene(canvas.getWidth() / spectrum.size()
			* spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, md.locationFilter().center(1)), 50);
		// Move, press and release in order. The button-down flag is true only for the press.
		for (var type : List.of(MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED))
		{
			Checks.run(() -> canvas.fireEvent(new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null)));
		}
		assertEquals(new AlignmentSpec(key, 1), md.getHoveredCluster());
		assertEquals(Set.of(new AlignmentSpec(key, 1)), md.getSelectedClusterSpecs());
		// The navigator list follows the graph selection to entry 1.
		assertEquals(List.of(1), List.copyOf(list.getSelectionModel().getSelectedIndices()));
		// another compound chosen in the table (formate: one cluster) drops the cluster, and the table goes on selecting
		Checks.run(() -> host.getTable().getSelectionModel().clearAndSelect(4));
		assertEquals(Set.of(), md.getSelectedClusterSpecs());
		Checks.run(() -> host.getTable().getSelectionModel().clearAndSelect(0));
		// After the cluster is dropped, ordinary row selection still keeps the table and the model
		// in step.
		assertEquals(Set.copyOf(host.getTable().getSelectedCompounds()), md.getSelectedKeys());
	}

	@Test
	void enforcedTransformWindowsKeepAnImportedTransformInsideTheWindow() throws Exception
	{
		// another document places formate beyond its window of +-0.02 ppm
		MetaProfile other = new MetaProfile();
		AlignmentSpec formate = new AlignmentSpec(CompoundRegistry.getInstance().getClusterKey("Formate"), 0);
		// A shift of 0.024 ppm, which lies outside formate's window.
		other.setShift(formate, ChemicalShift.create(0.024));
		Path file = dir.resolve("moved.xft");
		// Saved as a .xft profile, which ImportMetaProfileTask reads back after enforcement is on.
		assertTrue(new MetaProfileLoader().save(other, file));
		openSample();
		Checks.run(host.getActions().enforceXformWindowsAction::fire);
		await(host.getMetadata()::isTransformWindowsEnforced);
		ImportMetaProfileTask.create(host, file).run();
		// Clamped to the window's edge of 0.02, within 1e-9.
		assertEquals(0.02, host.getMetadata().getMetaProfile().getShift(formate).getValue(), 1e-9);
	}

	@Test
	void commentEditIsUndone() throws Exception
	{
		openSample();
		String before = host.getMetadata().getSpectrum().getComment();
		// Runs through the context's execute, so the result is awaited rather than asserted at
		// once.
		host.execute(new SetCommentAction(host, "edited"));
		await(() -> "edited".equals(host.getMetadata().getSpectrum().getComment()));
		assertTrue(host.getMetadata().isModified());
		await(() -> host.getActions().undoAction.isEnabled());
		// The undo item is named after the comment change.
		assertEquals(Messages.changeCommentUndoMenuName$, host.getActions().undoAction.nameProperty().get());
		// The sidebar is the right-hand region of the root BorderPane.
		TextArea sidebar = (TextArea) ((BorderPane) host.getWindow().getScene().getRoot()).getRight().lookup(".text-area");
		await(() -> "edited".equals(sidebar.getText()));
		Checks.run(host.getActions().undoAction::fire);
		await(() -> before.equals(host.getMetadata().getSpectrum().getComment()));
		await(() -> before.equals(sidebar.getText()));
		// saving keeps the redo history
		host.execute(new SaveSpectrumTask(host, false));
		await(() -> !host.getMetadata().isModified());
		// The redo item is still named for the comment change after the save.
		assertEquals(Messages.changeCommentRedoMenuName$, host.getActions().redoAction.nameProperty().get());
		Checks.run(host.getActions().redoAction::fire);
		await(() -> "edited".equals(sidebar.getText()));
	}
}
