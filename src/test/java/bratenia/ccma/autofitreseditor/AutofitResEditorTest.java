/*
 * Tests the autofit restraints editor end to end, through its window, actions, table, dialogs and
 * tasks. One temporary home folder is set up for the class, and the FX toolkit is started once.
 * Before each test a small tab separated file of name, index, lower and upper bound is written,
 * opened in a fresh editor, and sync waits until its loading has finished. The helpers fire cell
 * commit events, find dialogs owned by the editor's window, press their buttons and fire actions,
 * then call sync so assertions see finished tasks. Assertions compare the table through rows(),
 * which renders each row as "name index lower upper".
 */
package bratenia.ccma.autofitreseditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.AppType;
import bratenia.ccma.application.documents.sources.FileDocumentSource;
import bratenia.ccma.application.modules.OpenRequest;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.common.io.xft.XftFile;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.quickfilter.QuickFilterController;
import bratenia.ccma.restraints.controller.commands.ImportMetaProfileTask;
import bratenia.ccma.restraints.io.SaveRestraintsTask;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.ccma.ui.results.ResultsTable;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

import java.lang.reflect.Method;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import bratenia.ccma.annotation.Measurement;
import bratenia.ccma.profiler.drag.DragFormats;

import com.google.gson.Gson;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.util.Map;

import javafx.event.Event;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The autofit restraints editor's jobs, driven through its window, actions, table and tasks. */
class AutofitResEditorTest
{
	/**
	 * Shared by every test in the class; each test rewrites r.tsv inside it.
	 */
	private static Path home;
	private AutofitResEditor editor;
	private Path tsv;

	@BeforeAll
	static void startFx() throws Exception
	{
		home = Files.createTempDirectory("reseditor");
		// Set before FxWindows.start so anything read during startup already sees the temporary
		// folder.
		System.setProperty("bratenia.home", home.toString());
		FxWindows.start();
	}

	@BeforeEach
	void open() throws Exception
	{
		// Four lines of name, index, lower and upper bound. The tests only ever see three rows, in
		// the order Citrate, L-Alanine, L-Lactate, with Unobtainium absent.
		tsv = Files.writeString(home.resolve("r.tsv"), String.join("\n", "L-Alanine\t0\t1.44\t1.50",
			"Citrate\t1\t2.62\t2.70", "L-Lactate\t0\t1.30\t1.36", "Unobtainium\t0\t1.0\t2.0"));
		// Keeps the welcome dialog from showing over each fresh editor; only the start test turns
		// it back on.
		Config.put("autofitreseditor.welcome.dialog", false);
		Checks.run(() -> editor = new AutofitResEditor());
		Checks.run(() -> editor.openInitialFile(new FileDocumentSource(tsv)));
		sync();
	}

	@AfterEach
	void close()
	{
		// Closes the window and disposes the editor after each test, so the next test builds its
		// own.
		Checks.run(() -> {
			editor.getWindow().close();
			editor.dispose();
		});
	}

	/** Waits until the tasks queued so far, and the table updates they posted, have run. */
	private void sync() throws InterruptedException
	{
		FxWindows.sync(editor);
	}

	private ResultsTable table()
	{
		return editor.getResultsTable();
	}

	private List<String> rows()
	{
		// Bounds are printed with Double's toString, so the file's 1.50 shows as "1.5" and 2.70 as
		// "2.7", e.g. "L-Alanine 0 1.44 1.5".
		return table().getItems().stream().map(e -> e.getKey().getClusterKey().getName() + " " + e.getKey().getIndex()
			+ " " + e.getValue().lowerBound().getValue() + " " + e.getValue().upperBound().getValue())
			.collect(Collectors.toList());
	}

	private Stage dialog(String title) throws InterruptedException
	{
		// Matches any window owned by the editor's window other than the window itself, and, when
		// a title is given, only one with that exact title; a null title accepts any such dialog.
		Stage found = FxWindows.await(s -> s != editor.getWindow() && s.getOwner() == editor.getWindow()
			&& (title == null || title.equals(s.getTitle())));
		assertNotNull(found, title);
		return found;
	}

	/** Commits an edit of a bound column (2 lower, 3 upper) of a row, as the table's text cell does. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void edit(int row, int column, double value) throws InterruptedException
	{
		// The commit event carries the row, the column and the new value, and is fired at the
		// column so the column's own commit handler applies it; raw types are used because the
		// column's item and value types are not known here.
		Checks.run(() -> {
			TableColumn col = table().getColumns().get(column);
			Event.fireEvent(col, new TableColumn.CellEditEvent(table(), new TablePosition(table(), row, col),
				TableColumn.editCommitEvent(), value));
		});
		sync();
	}

	/** Commits text typed in a bound column's cell, read by the cell's converter as the cell does. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void editText(int row, int column, String text) throws InterruptedException
	{
		Checks.run(() -> {
			TableColumn col = table().getColumns().get(column);
			// The converter comes from a cell that the column's own factory makes, so text is
			// parsed exactly as a real cell parses it, including its locale handling.
			Object value = converter(column).fromString(text);
			Event.fireEvent(col, new TableColumn.CellEditEvent(table(), new TablePosition(table(), row, col),
				TableColumn.editCommitEvent(), value));
		});
		sync();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private StringConverter<Object> converter(int column)
	{
		TableColumn col = table().getColumns().get(column);
		// Assumes the column's cell factory returns a TextFieldTableCell; any other cell fails the
		// cast.
		return ((TextFieldTableCell) col.getCellFactory().call(col)).getConverter();
	}

	private String message(Stage dialog)
	{
		// Alert dialogs have a DialogPane as their scene root, and its content text is the message
		// shown.
		return ((DialogPane) dialog.getScene().getRoot()).getContentText();
	}

	private void fire(bratenia.ccma.common.ui.action.core.AppAction action) throws InterruptedException
	{
		Checks.run(action::fire);
		sync();
	}

	@Test
	void startShowsMenusToolbarFilterTableHistoryAndWelcome() throws Exception
	{
		// Turns the welcome dialog on so the request opens a second editor window that shows it.
		// The fixture's own editor is excluded when searching for that window.
		Config.put("autofitreseditor.welcome.dialog", true);
		new OpenRequest(AppType.AUTOFITRESEDITOR, tsv).execute();
		Stage window = FxWindows.await(s -> s instanceof ResEditorWindow && s != editor.getWindow());
		Stage welcome = FxWindows.await(s -> s.getOwner() == window);
		assertNotNull(welcome);
		FxWindows.press(welcome, null);
		Checks.run(() -> {
			assertNotNull(window.getScene().getRoot().lookup(".menu-bar"));
			assertNotNull(window.getScene().getRoot().lookup(".tool-bar"));
			assertNotNull(window.getScene().getRoot().lookup(".text-field"));
			// Three rows, not four, as in the fixture's editor.
			assertEquals(3, ((ResultsTable) window.getScene().getRoot().lookup(".posres-table")).getItems().size());
			window.close();
		});
	}

	@Test
	void openTsvNewAndSaveAsXftReadsBackTheSame() throws Exception
	{
		assertEquals(List.of("Citrate 1 2.62 2.7", "L-Alanine 0 1.44 1.5", "L-Lactate 0 1.3 1.36"), rows());
		// a .tsv is only read: the document's file is an .xft of its name, not yet saved, so Save asks for it
		assertEquals(home.resolve("r.xft").toAbsolutePath(), editor.getModel().getDocumentSource().getPath());
		// Not user defined means Save has no file chosen by the user yet.
		assertFalse(editor.getModel().getDocumentSource().isUserDefined());
		// Raises Citrate's upper bound so the document is dirty before saving.
		edit(0, 3, 2.75);
		Path xft = home.resolve("saved.xft");
		// chooseFile is overridden to return the target path, so no file chooser opens.
		editor.execute(new SaveRestraintsTask(editor, true)
		{
			@Override
			protected Path chooseFile()
			{
				return xft;
			}
		});
		sync();
		assertFalse(editor.getModel().isDirty());
		// Keeps the saved rows, clears them with New, then reopens the .xft file; equal rows show
		// that the file reads back as it was written.
		List<String> shown = rows();
		fire(editor.getActions().newAction);
		assertTrue(table().getItems().isEmpty());
		Checks.run(() -> editor.openInitialFile(new FileDocumentSource(xft)));
		sync();
		assertEquals(shown, rows());
		assertEquals(xft.toAbsolutePath(), editor.getModel().getDocumentSource().getPath());
	}

	@Test
	void editBoundsUndoRedoAndLowerAboveUpperRefused() throws Exception
	{
		// Row 1 is L-Alanine; its lower bound goes from 1.44 to 1.40, shown as "1.4".
		edit(1, 2, 1.40);
		assertEquals("L-Alanine 0 1.4 1.5", rows().get(1));
		assertTrue(editor.getModel().isDirty());
		fire(editor.getActions().undoAction);
		assertEquals("L-Alanine 0 1.44 1.5", rows().get(1));
		fire(editor.getActions().redoAction);
		assertEquals("L-Alanine 0 1.4 1.5", rows().get(1));

		// A lower bound of 1.60 is above the upper bound of 1.5, so an error dialog appears and
		// the row keeps 1.4.
		edit(1, 2, 1.60);
		FxWindows.press(dialog("Error"), null);
		assertEquals("L-Alanine 0 1.4 1.5", rows().get(1));
	}

	@Test
	void boundTextThatIsNoNumberAsksForANumber() throws Exception
	{
		// Both text that is not a number and empty text give the same message.
		editText(1, 2, "abc");
		Stage error = dialog("Error");
		assertEquals(ResEditorMessages.enterNumbericalValueError$, message(error));
		FxWindows.press(error, null);
		editText(1, 3, "");
		error = dialog("Error");
		assertEquals(ResEditorMessages.enterNumbericalValueError$, message(error));
		FxWindows.press(error, null);
		// a bound shown where numbers have a decimal comma is read back as the same number
		Locale locale = Locale.getDefault();
		try
		{
			// The converter turns 1.44 into text and then reads it back, both under the German
			// locale. The finally block restores the previous default so other tests keep their
			// number format.
			Locale.setDefault(Locale.GERMANY);
			editText(1, 2, converter(2).toString(1.44));
		}
		finally
		{
			Locale.setDefault(locale);
		}
		// The lower bound was already 1.44, so an unchanged row shows the text was read back as
		// 1.44.
		assertEquals("L-Alanine 0 1.44 1.5", rows().get(1));
	}

	@Test
	void deleteRowsWithUndoAndPadBounds() throws Exception
	{
		// Rows 0 and 2 are Citrate and L-Lactate, which leaves only L-Alanine.
		Checks.run(() -> table().getSelectionModel().selectIndices(0, 2));
		fire(editor.getActions().deleteAction);
		assertEquals(List.of("L-Alanine 0 1.44 1.5"), rows());
		// The model's profile shrinks along with the table, and undo restores both to three.
		assertEquals(1, editor.getModel().getProfile().snapshot().size());
		fire(editor.getActions().undoAction);
		assertEquals(3, rows().size());
		assertEquals(3, editor.getModel().getProfile().snapshot().size());

		Checks.run(() -> table().getSelectionModel().clearAndSelect(1));
		Checks.run(editor.getActions().padAction::fire);
		Stage pad = dialog("Lower and Upper bounds padding");
		Checks.run(() -> {
			// The first field pads the lower bound and the second pads the upper bound. Text that
			// is not a number disables OK.
			List<TextField> fields = pad.getScene().getRoot().lookupAll(".text-field").stream().map(n -> (TextField) n)
				.collect(Collectors.toList());
			fields.get(0).setText("abc");
			assertTrue(pad.getScene().getRoot().lookupAll(".button").stream().anyMatch(b -> "OK".equals(((Button) b).getText())
				&& b.isDisabled()));
			fields.get(0).setText("-0.04");
			fields.get(1).setText("0.1");
		});
		FxWindows.press(pad, "OK");
		sync();
		sync();
		// The regex keeps at most three digits after each decimal point of the row text before
		// comparing.
		assertEquals("L-Alanine 0 1.4 1.6", rows().get(1).replaceAll("(\\.\\d{1,3})\\d*", "$1"));
		// Lower 1.44 - 0.04 gives 1.40 and upper 1.5 + 0.1 gives 1.6, computed the same way the
		// editor computes them, for the key of row 1.
		assertEquals(new Profile(1.44 - 0.04, 1.5 + 0.1), editor.getModel().getProfile().snapshot().get(
			table().getItems().get(1).getKey()));
	}

	@Test
	void importIsRefusedWithoutLicenceAndMergesBehindTheCheck() throws Exception
	{
		Checks.run(editor.getActions().importAction::fire);
		// The refusal dialog's title is the pluralised unlicensed feature title; after it closes,
		// the three rows are untouched.
		FxWindows.press(dialog(Messages.pluralize(Messages.unlicensedFeatureDialogTitle$, true)), null);
		sync();
		assertEquals(3, rows().size());

		// what runs once the licence allows it: the chooser is shown on the graphics thread (where the headless
		// toolkit refuses file dialogs), then the other file's windows join the current ones and the document is changed
		ImportMetaProfileTask task = new ImportMetaProfileTask(editor);
		// Both methods are private, so they are reached by reflection.
		Method choose = ImportMetaProfileTask.class.getDeclaredMethod("chooseFile");
		Method importFrom = ImportMetaProfileTask.class.getDeclaredMethod("importFrom", Path.class);
		choose.setAccessible(true);
		importFrom.setAccessible(true);
		Throwable[] thrown = new Throwable[1];
		// chooseFile runs inside a task the editor executes. Invoke wraps what the method throws,
		// so getCause keeps the underlying exception for the assertion.
		editor.execute(new BackgroundTask(false, false)
		{
			@Override
			public void run()
			{
				try
				{
					choose.invoke(task);
				}
				catch (ReflectiveOperationException e)
				{
					thrown[0] = e.getCause();
				}
			}
		});
		sync();
		assertTrue(thrown[0] instanceof UnsupportedOperationException, String.valueOf(thrown[0]));
		Path other = home.resolve("other.xft");
		// A second document holding one Formate window, 8.40 to 8.50. Importing it adds a fourth
		// row and marks the document dirty.
		MetaProfile formate = new MetaProfile();
		AlignmentSpec spec = new AlignmentSpec(CompoundRegistry.getInstance().getClusterKey("Formate"), 0);
		formate.setValue(spec, new Profile(8.40, 8.50));
		assertTrue(new XftFile().write(formate, other));
		importFrom.invoke(task, other);
		sync();
		assertEquals(4, rows().size());
		assertTrue(editor.getModel().isDirty());
	}

	@Test
	void quickFilterByCompoundName() throws Exception
	{
		// The quick filter is the first child of the results bar.
		TextField filter = (TextField) editor.getResultsBar().getChildren().get(0);
		assertTrue(filter instanceof QuickFilterController);
		// "lac" keeps only L-Lactate even though its name has "Lac", so the filter ignores case.
		// Rows change at once, while the status label only updates after sync.
		Checks.run(() -> filter.setText("lac"));
		assertEquals(List.of("L-Lactate 0 1.3 1.36"), rows());
		sync();
		assertEquals("1 compound shown", status());
		Checks.run(() -> filter.setText(""));
		assertEquals(3, rows().size());
		sync();
		// With no filter, the status is empty.
		assertEquals("", status());
		// once detached, the bar no longer follows the table or the document
		Checks.run(() -> filter.setText("lac"));
		sync();
		Checks.run(() -> {
			// After detaching, removing the table's filter and marking the document dirty leave
			// the old status in place.
			editor.getResultsBar().detach();
			table().setFilter(null);
			editor.getModel().setDirty(true);
		});
		sync();
		assertEquals("1 compound shown", status());
	}

	private String status()
	{
		// The status is the text of the bar's first Label, or null if the bar has none.
		return editor.getResultsBar().getChildren().stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText())
			.findFirst().orElse(null);
	}

	/** Drops the content on the table as a drag and drop gesture from elsewhere does. */
	private void drop(Map<DataFormat, Object> content) throws InterruptedException
	{
		Checks.run(() -> {
			// A dragboard over a local clipboard is built with internal helpers. Lifting the
			// access restriction lets content be set and read outside a real gesture. The drop is
			// not followed by sync, so callers sync themselves.
			Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			DragboardHelper.setDataAccessRestriction(board, false);
			board.setContent(content);
			Event.fireEvent(table(), new DragEvent(null, table(), DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0,
				TransferMode.COPY, null, table(), null));
		});
	}

	@Test
	void dropJsonRowsAMeasurementAndAnXftFile() throws Exception
	{
		AlignmentSpec formate = new AlignmentSpec(CompoundRegistry.getInstance().getClusterKey("Formate"), 0);
		// Gson writes a list holding one key/value map, the same shape as the table's JSON rows.
		String json = new Gson().toJson(List.of(Map.of("key", formate, "value", new Profile(8.40, 8.50))));
		drop(Map.of(ResultsTable.JSON_FORMAT, json));
		sync();
		assertTrue(rows().contains("Formate 0 8.4 8.5"), rows().toString());
		// Undo takes the dropped row away again, leaving three.
		fire(editor.getActions().undoAction);
		assertEquals(3, rows().size());

		MetaProfile measured = new MetaProfile();
		measured.setValue(formate, new Profile(8.41, 8.49));
		Path xft = home.resolve("measured.xft");
		assertTrue(new XftFile().write(measured, xft));
		// The measurement carries the bytes of an .xft file, and the window it holds becomes a
		// fourth row.
		drop(Map.of(DragFormats.MEASUREMENT_FORMAT, new Gson().toJson(new Measurement(600.0, Files.readAllBytes(xft), "m"))));
		sync();
		sync();
		assertEquals(4, rows().size());
		assertTrue(rows().contains("Formate 0 8.41 8.49"), rows().toString());

		// Dropping a file opens it in place of the changed document, so the save prompt comes
		// first. Declining leaves only the file's Formate row.
		drop(Map.of(DataFormat.FILES, List.of(xft.toFile())));
		FxWindows.press(dialog(CompoundFileMessages.saveChangesTitle$), CompoundFileMessages.dontSaveOption$);
		sync();
		assertEquals(List.of("Formate 0 8.41 8.49"), rows());
	}

	@Test
	void closeAsksToSaveAChangedFileAndMalformedXftIsNotOpened() throws Exception
	{
		// The edit makes the document dirty, so closing asks to save. Cancel keeps the three rows,
		// and Don't Save closes the document, leaving none.
		edit(0, 3, 2.8);
		Checks.run(editor.getActions().closeAction::fire);
		FxWindows.press(dialog(CompoundFileMessages.saveChangesTitle$), CompoundFileMessages.cancelOption$);
		sync();
		assertEquals(3, rows().size());
		Checks.run(editor.getActions().closeAction::fire);
		FxWindows.press(dialog(CompoundFileMessages.saveChangesTitle$), CompoundFileMessages.dontSaveOption$);
		sync();
		assertTrue(rows().isEmpty());

		// Truncated XML: opening it shows an error dialog and leaves the empty document as it was.
		Path bad = Files.writeString(home.resolve("bad.xft"), "<metaprofile><compound");
		Checks.run(() -> editor.openInitialFile(new FileDocumentSource(bad)));
		FxWindows.press(dialog(CompoundFileMessages.errorTitle$), null);
		sync();
		assertTrue(rows().isEmpty());

		// Exit hides the editor's window.
		fire(editor.getActions().exitAction);
		Checks.run(() -> assertFalse(editor.getWindow().isShowing()));
	}
}
