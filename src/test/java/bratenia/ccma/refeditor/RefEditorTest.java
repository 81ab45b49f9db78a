/*
 * Drives the reference card editor end to end. A one-time setup points the home property and the
 * card folder at a temporary directory and starts the window toolkit. Each test then gets a fresh
 * editor and a freshly written L-Alanine card. Tests act through the editor's actions, form text
 * fields and tasks, and answer the dialogs it opens by finding the stages it owns. They call sync
 * before reading the editor state or reading files back. The home directory and card path are
 * shared across tests, so the card is rewritten before every test.
 */
package bratenia.ccma.refeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.files.types.RefCardFile;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.io.compound.CompoundFileIO;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.i.refcards.undo.file.SaveRefCardTask;
import bratenia.ccma.ph.csi.MolecularWeight;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The reference card editor's jobs, driven through its window, actions and tasks. */
class RefEditorTest
{
	/**
	 * Created once for the whole class; every test's card and copy files are written under it.
	 */
	private static Path home;
	private RefEditor editor;
	private Path card;

	@BeforeAll
	static void startFx() throws Exception
	{
		home = Files.createTempDirectory("refeditor");
		// The home property is set before FxWindows.start and the Config writes, so those calls
		// run with the temporary home already in place.
		System.setProperty("bratenia.home", home.toString());
		FxWindows.start();
		Config.put("platform.refcards.override.location", home.resolve("cards").toString());
		Config.put("refeditor.introduce.savefolder", false);
	}

	@BeforeEach
	void open() throws Exception
	{
		// The card is rewritten before each test, so a save in one test does not carry over. Its
		// values are what later tests assert: common name L-Alanine, id 1001, formula C3H7NO2,
		// weight 89.09.
		card = home.resolve("alanine.xmc");
		new CompoundFileIO().write(CompoundRecord.create(1001L, "L-Alanine", null, null, null, "C3H7NO2",
			new MolecularWeight(89.09), "56-41-7", null, null, null, null, null, null, false), card);
		// Config values persist between tests, and one test turns the welcome dialog on, so each
		// setup turns it off again.
		Config.put("refeditor.welcome.dialog", false);
		Checks.run(() -> editor = new RefEditor());
		// No card is given here; tests that need the alanine card open it themselves.
		Checks.run(() -> editor.openInitialFile(null));
		sync();
	}

	@AfterEach
	void close()
	{
		// Each test builds a new editor, so its window is closed and the editor disposed after
		// every test.
		Checks.run(() -> {
			editor.getWindow().close();
			editor.dispose();
		});
	}

	/** Waits until the tasks queued so far have run. */
	private void sync() throws InterruptedException
	{
		FxWindows.sync(editor);
	}

	private Stage dialog(String title) throws InterruptedException
	{
		// Matches any stage other than the editor window that the editor window owns. A null title
		// accepts the first such stage; otherwise the title must match exactly. The title doubles
		// as the assertNotNull failure message.
		Stage found = FxWindows.await(s -> s != editor.getWindow() && s.getOwner() == editor.getWindow() && (title == null || title.equals(s.getTitle())));
		assertNotNull(found, title);
		return found;
	}

	private TextField field(int index)
	{
		// Collects every text field inside a titled pane in lookup order, and the index refers to
		// that order. The tests use 1 for the common name, 3 for the molecular weight and 7 for
		// the SMILES code, out of nine fields in all.
		List<TextField> fields = editor.getWindow().getScene().getRoot().lookupAll(".titled-pane .text-field").stream()
			.map(n -> (TextField) n).collect(Collectors.toList());
		return fields.get(index);
	}

	private void type(int field, String text) throws InterruptedException
	{
		// The text is set and then an ActionEvent is fired on the field, as pressing Enter would.
		// Only after that does sync wait for the editor to act on it.
		Checks.run(() -> {
			field(field).setText(text);
			field(field).fireEvent(new ActionEvent());
		});
		sync();
	}

	@Test
	void startShowsMenusFormSidebarAndWelcome() throws Exception
	{
		// With the welcome flag on, reopening with null makes the editor show a dialog. The first
		// owned stage, whatever its title, is pressed with a null option.
		Config.put("refeditor.welcome.dialog", true);
		Checks.run(() -> editor.openInitialFile(null));
		FxWindows.press(dialog(null), null);
		sync();
		MenuBar bar = (MenuBar) editor.getWindow().getScene().getRoot().lookup(".menu-bar");
		// Only the first two menus are compared, so menus after Edit do not affect the result.
		assertEquals(List.of(Messages.menuBarFileMenuName$, Messages.menuBarEditMenuName$),
			bar.getMenus().stream().map(Menu::getText).limit(2).collect(Collectors.toList()));
		assertNotNull(editor.getWindow().getScene().getRoot().lookup(".tool-bar"));
		assertEquals(9, editor.getWindow().getScene().getRoot().lookupAll(".titled-pane .text-field").size());
	}

	@Test
	void newCardAndCloseAskToSave() throws Exception
	{
		// Typing makes the state dirty, so New asks to save. Cancel keeps "Water", which shows no
		// new card was made.
		type(1, "Water");
		assertTrue(editor.getState().isDirty());
		editor.getFileActions().newAction.fire();
		FxWindows.press(dialog(CompoundFileMessages.saveChangesTitle$), CompoundFileMessages.cancelOption$);
		sync();
		assertEquals("Water", editor.getState().getCommonName());
		editor.getFileActions().closeAction.fire();
		// Don't Save discards the edit, leaving a clean default state whose source path is the
		// default new filename plus ".xmc".
		FxWindows.press(dialog(CompoundFileMessages.saveChangesTitle$), CompoundFileMessages.dontSaveOption$);
		sync();
		assertTrue(editor.getState().isDefault());
		assertFalse(editor.getState().isDirty());
		assertEquals(Messages.openMetaCompoundDefaultNewFilename$ + ".xmc",
			editor.getState().getDocumentSource().getPath().toString());
	}

	@Test
	void exitClosesTheWindow() throws Exception
	{
		editor.getFileActions().exitAction.fire();
		// The window may close some time after exit fires, so this polls up to 100 times at 50 ms,
		// about five seconds, before asserting.
		for (int i = 0; i < 100 && editor.getWindow().isShowing(); i++)
			Thread.sleep(50);
		assertFalse(editor.getWindow().isShowing());
	}

	@Test
	void openEditUndoRedoAndInfoPanel() throws Exception
	{
		Checks.run(() -> editor.openInitialFile(new RefCardFile(card)));
		sync();
		assertEquals("L-Alanine", editor.getState().getCommonName());
		assertEquals(Long.valueOf(1001), editor.getState().getCcid());
		// The info panel is found as the first label whose text contains the formula C3H7NO2, and
		// that label must also show the weight 89.09.
		String info = editor.getWindow().getScene().getRoot().lookupAll(".label").stream()
			.map(n -> ((Label) n).getText()).filter(t -> t != null && t.contains("C3H7NO2")).findFirst().orElse("");
		assertTrue(info.contains("89.09"), info);

		type(3, "90.5");
		assertEquals(new MolecularWeight(90.5), editor.getState().getMolWeight());
		// A non-number such as "heavy" leaves 90.5 in place and adds no undo step. Undo still
		// names the weight change, and one undo goes back to 89.09.
		type(3, "heavy");
		assertEquals(new MolecularWeight(90.5), editor.getState().getMolWeight());
		assertEquals(Messages.changeWeightUndoMenuName$, editor.getFileActions().undoAction.nameProperty().get());
		Checks.run(editor.getFileActions().undoAction::fire);
		sync();
		assertEquals(new MolecularWeight(89.09), editor.getState().getMolWeight());
		Checks.run(editor.getFileActions().redoAction::fire);
		sync();
		assertEquals(new MolecularWeight(90.5), editor.getState().getMolWeight());
	}

	@Test
	void saveAndSaveAsReadBackTheSame() throws Exception
	{
		// Here the card is opened by executing the open task on the editor directly, not through
		// openInitialFile.
		editor.execute(new bratenia.ccma.i.refcards.undo.file.OpenRefCardTask(editor, new RefCardFile(card)));
		sync();
		type(7, "C[C@@H](C(=O)O)N");
		// Save writes to the opened card path without a dialog and clears the dirty flag. The
		// SMILES entered in field 7 is then read back from that file.
		editor.getFileActions().saveAction.fire();
		sync();
		assertFalse(editor.getState().isDirty());
		assertEquals("C[C@@H](C(=O)O)N", new CompoundFileIO().read(card).getSmilesCode());

		Path copy = home.resolve("copy.xmc");
		type(1, "Alanine copy");
		// Save As runs as a SaveRefCardTask with true, and chooseFile returns copy instead of
		// asking. The copy keeps the formula of the opened card, and the editor's source moves to
		// the copy.
		editor.execute(new SaveRefCardTask(editor, true)
		{
			@Override
			protected Path chooseFile()
			{
				return copy;
			}
		});
		sync();
		CompoundRecord read = new CompoundFileIO().read(copy);
		assertEquals("Alanine copy", read.getCommonName());
		assertEquals("C3H7NO2", read.getMolecularFormula());
		assertEquals(copy, editor.getState().getDocumentSource().getPath());
	}

	@Test
	void emptyNameIsNotSavedAndMissingFileIsNotOpened() throws Exception
	{
		editor.execute(new bratenia.ccma.i.refcards.undo.file.OpenRefCardTask(editor, new RefCardFile(card)));
		sync();
		type(1, "");
		// With an empty common name, save shows an error dialog. The file still holds L-Alanine
		// and the state stays dirty.
		editor.getFileActions().saveAction.fire();
		FxWindows.press(dialog(CompoundFileMessages.errorTitle$), null);
		sync();
		assertEquals("L-Alanine", new CompoundFileIO().read(card).getCommonName());
		assertTrue(editor.getState().isDirty());

		// Clearing the dirty flag keeps the next open from stopping at a save prompt, so the only
		// dialog expected is the error for the missing file.
		editor.getState().setDirty(false);
		editor.execute(new bratenia.ccma.i.refcards.undo.file.OpenRefCardTask(editor,
			new RefCardFile(home.resolve("missing.xmc"))));
		FxWindows.press(dialog(CompoundFileMessages.errorTitle$), null);
		sync();
		// After the failed open the state holds no ccid, so the alanine id 1001 is not left
		// behind.
		assertNull(editor.getState().getCcid());
	}
}
