/*
 * Builds the reference editor's menu bar and toolbar from the editor's shared FileActions, so menu
 * items and toolbar buttons wrap the same action objects. The constructor creates the recent files
 * menu, then registers listeners, then builds the menus. A state listener adds each user-defined
 * document file to the recent files list. A preference listener refreshes that list when the
 * configured count changes. dispose clears the menus and removes both listeners before the base
 * dispose runs.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.AppType;
import bratenia.ccma.application.files.types.RefCardFile;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.menu.EditorMenuBar;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.ui.controls.menus.ActionButton;
import bratenia.ccma.core.ui.controls.menus.ActionMenu;
import bratenia.ccma.core.ui.controls.menus.ActionMenuItem;
import bratenia.ccma.core.ui.controls.menus.MenuBarSupport;
import bratenia.ccma.core.ui.recent.AbstractRecentFilesMenu;
import bratenia.ccma.i.refcards.undo.file.OpenRefCardTask;
import bratenia.ccma.refeditor2.RefEditorState;
import bratenia.utils.PlatformDetector;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * The main menu bar for the RefEditor.
 */
final class MainMenuBar
        extends EditorMenuBar
{
	private final RefEditor editor;

	/**
	 * Created before registerListeners and buildFileMenu run, since both the listener lambda and
	 * the File menu refer to it.
	 */
	private final AbstractRecentFilesMenu recentFilesMenu;

	private ModelListener documentListener;
	/**
	 * Both listeners are kept in fields so unregisterListeners can remove the same instances that
	 * were added.
	 */
	private PreferenceListener preferencesListener;

	//---------------------------------------------------------------------
	// Construction and Initialization
	//---------------------------------------------------------------------

	public MainMenuBar(RefEditor editor)
	{
		super(editor);

		this.editor = editor;

		this.recentFilesMenu = new RecentFilesMenu(editor);

		registerListeners();

		buildContents();
	}

	private void buildContents()
	{
		buildFileMenu();
		buildEditMenu();
		// File and Edit are appended first, so they lead the bar ahead of the application menus.
		addApplicationMenus(AppType.REFEDITOR);
		completeMenus();

		MenuBarSupport.configure(this);
	}

	private void buildFileMenu()
	{
		Menu fileMenu = new ActionMenu(
		        Messages.menuBarFileMenuName$);
		getMenus().add(fileMenu);

		FileActions fileActions = editor.getFileActions();
		List<MenuItem> menuItems = fileMenu.getItems();

		menuItems.add(new ActionMenuItem(fileActions.newAction));
		menuItems.add(new ActionMenuItem(fileActions.openAction));
		menuItems.add(recentFilesMenu);
		menuItems.add(new ActionMenuItem(fileActions.importAction));
		menuItems.add(new ActionMenuItem(fileActions.exportAction));
		menuItems.add(new ActionMenuItem(fileActions.closeAction));
		menuItems.add(new SeparatorMenuItem());
		menuItems.add(new ActionMenuItem(fileActions.saveAction));
		menuItems.add(new ActionMenuItem(fileActions.saveAsAction));
		menuItems.add(new SeparatorMenuItem());

		// On macOS the Preferences item and its separator are left out; elsewhere they sit just
		// before Exit.
		if (!PlatformDetector.isMac())
		{
			menuItems.add(new ActionMenuItem(fileActions.preferencesAction));
			menuItems.add(new SeparatorMenuItem());
		}

		menuItems.add(new ActionMenuItem(fileActions.exitAction));
	}

	private void buildEditMenu()
	{
		Menu editMenu = new ActionMenu(
		        Messages.menuBarEditMenuName$);
		getMenus().add(editMenu);

		FileActions fileActions = editor.getFileActions();
		List<MenuItem> menuItems = editMenu.getItems();

		menuItems.add(new ActionMenuItem(fileActions.undoAction));
		menuItems.add(new ActionMenuItem(fileActions.redoAction));
	}

	/**
	 * Returns a new toolbar on each call; MainWindow places it under the menu bar.
	 */
	Node buildToolBar()
	{
		FileActions fileActions = editor.getFileActions();

		ToolBar toolBar = new ToolBar();
		List<Node> tbNodes = toolBar.getItems();

		tbNodes.add(new ActionButton(fileActions.newAction));
		tbNodes.add(new ActionButton(fileActions.openAction));
		tbNodes.add(new ActionButton(fileActions.saveAction));
		tbNodes.add(new Separator());

		tbNodes.add(new ActionButton(fileActions.undoAction));
		tbNodes.add(new ActionButton(fileActions.redoAction));
		tbNodes.add(new Separator());

		tbNodes.add(new ActionButton(fileActions.leftSidebarAction));
		tbNodes.add(new ActionButton(fileActions.rightSidebarAction));
		tbNodes.add(new Separator());

		return toolBar;
	}

	private void registerListeners()
	{
		// Registering twice would overwrite the stored listeners, leaving the first pair attached
		// with no way for unregisterListeners to remove them.
		assert documentListener == null;

		final RefEditorState state = editor.getState();

		documentListener = change -> {
			// Only a document-file change touches the recent list; the two sidebar events fall
			// straight through to onDocumentChanged.
			if (change.equals(EditorModelBase.Change.DOCUMENT_FILE))
			{
				EditorModelBase.Source file = state.getDocumentSource();
				// A null source, meaning no document, or one that is not user-defined is never
				// added to the recent files.
				if (file != null && file.isUserDefined())
				{
					recentFilesMenu.addRecentFile(file.getPath());
				}
			}

			onDocumentChanged();
		};

		state.addListener(documentListener, EditorModelBase.Change.DOCUMENT_FILE,
		        SidebarEvents.Event.SHOW_LEFT_SIDEBAR, SidebarEvents.Event.SHOW_RIGHT_SIDEBAR);

		/*
		 * Listen for changes to the recently opened file count, and refresh the
		 * recent files menu accordingly.
		 */
		preferencesListener = key -> {
			if ("refeditor.recentfile.count".equals(key) && recentFilesMenu != null)
			{
				recentFilesMenu.refresh();
			}
		};
		Config.addListener(
		        preferencesListener, "refeditor.recentfile.count");
	}

	private void onDocumentChanged()
	{
		editor.getState();
	}

	private void unregisterListeners()
	{
		editor.getState().removeListener(documentListener);
		Config.removeListener(preferencesListener);
	}

	@Override
	public void dispose()
	{
		super.getMenus().clear();
		// Listeners are removed before the base dispose, while the editor state they were added to
		// is still live.
		unregisterListeners();
		super.dispose();
	}

	//---------------------------------------------------------------------------
	// Recent files menu.
	//---------------------------------------------------------------------------

	private static class RecentFilesMenu
	        extends AbstractRecentFilesMenu
	{
		private final RefEditor editor;

		public RecentFilesMenu(RefEditor editor)
		{
			super(
			        Messages.openMetaCompoundFileRecentActionName$,
			        "/graphics/icons/common/24x24/open.png");

			this.editor = editor;
		}

		@Override
		protected int getMaxCount()
		{
			// Read from Config on each call, so a changed count takes effect when the preference
			// listener refreshes the menu.
			return Config
			        .getInt("refeditor.recentfile.count");
		}

		@Override
		protected void openFile(Path path)
		{
			// A recent entry opens through the same OpenRefCardTask as the Open action and the
			// files pane.
			editor.execute(new OpenRefCardTask(editor,
			        new RefCardFile(path)));
		}

		@Override
		protected Path getStorePath()
		{
			// The list is stored per application type, so this editor keeps recent files apart
			// from other applications.
			return AppPaths.getRecentFilesPath(AppType.REFEDITOR);
		}
	}
}
