/*
 * Builds the restraints editor's menu bar and toolbar from the editor's single ResEditorActions,
 * so a menu item, its toolbar button and its hot key share one AppAction and its enabled state.
 * The File menu holds an Open Recent submenu that records each user-defined document the model
 * reports and reopens a chosen path through OpenRestraintsTask. The constructor registers two
 * listeners before building the menus: one on the model's document-file changes, one on the
 * recent-file count preference. dispose clears the menus and removes both listeners before the
 * base dispose.
 */
package bratenia.ccma.autofitreseditor;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.AppType;
import bratenia.ccma.application.documents.sources.FileDocumentSource;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.restraints.io.OpenRestraintsTask;
import bratenia.ccma.profile.ProfileSession;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.menu.EditorMenuBar;
import bratenia.ccma.core.ui.controls.menus.ActionButton;
import bratenia.ccma.core.ui.controls.menus.ActionMenu;
import bratenia.ccma.core.ui.controls.menus.ActionMenuItem;
import bratenia.ccma.core.ui.controls.menus.MenuBarSupport;
import bratenia.ccma.core.ui.recent.AbstractRecentFilesMenu;
import bratenia.utils.PlatformDetector;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * MenuBar for ResEditorWindow.
 */
final class ResEditorMenuBar extends EditorMenuBar
{
//  --------------------------------------------------------------------------
//  Attributes
//  --------------------------------------------------------------------------
	private final AutofitResEditor editor;

	/**
	 * Created in the constructor before registerListeners and buildMenus, which both use it.
	 */
	private final AbstractRecentFilesMenu recentMenu;

    /**
     * Held so unregisterListeners removes exactly the listener that was added.
     */
    private ModelListener documentListener;

    /**
     * Held for the same reason, for removal from Config.
     */
    private PreferenceListener preferenceListener;

//  --------------------------------------------------------------------------
//  Constructors
//  --------------------------------------------------------------------------
	/**
	 * Create new ResEditorMenuBar.
	 * @param owner Editor controlling this UI.
	 */
	public ResEditorMenuBar(final AutofitResEditor owner)
	{
		super(owner);

		this.editor = owner;

		this.recentMenu = new RecentFilesMenu(owner);

		registerListeners();

		buildMenus();
	}

//  --------------------------------------------------------------------------
//  Public Methods
//  --------------------------------------------------------------------------
    /**
     * Add content to the MenuBar.
     */
    private void buildMenus()
    {
        // File Menu
        buildFileMenu();

        // Edit Menu
        buildEditMenu();

        // The shared application menus are appended after File and Edit, so those two stay first
        // in the bar.
        addApplicationMenus(AppType.AUTOFITRESEDITOR);

        // These finishing steps run only once every menu is in place.
        completeMenus();
        MenuBarSupport.configure(this);
    }

    /**
     * Add content to File menu.
     */
    private void buildFileMenu()
    {
        Menu fileMenu = new ActionMenu("File");
        getMenus().add(fileMenu);

        ResEditorActions actions = this.editor.getActions();

        // The insertion order below is the on-screen order; separators split open and close items
        // from saving, and saving from exit.
        List items = fileMenu.getItems();
        items.add(new ActionMenuItem(actions.newAction));
        items.add(new ActionMenuItem(actions.openAction));
        items.add(this.recentMenu);
        items.add(new ActionMenuItem(actions.importAction));
        items.add(new ActionMenuItem(actions.closeAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.saveAction));
        items.add(new ActionMenuItem(actions.saveAsAction));
        items.add(new SeparatorMenuItem());
        // On macOS the preferences item and its separator are left out of File, so exit follows
        // the save group directly.
        if (!PlatformDetector.isMac())
        {
            items.add(new ActionMenuItem(actions.preferencesAction));
            items.add(new SeparatorMenuItem());
        }

        items.add(new ActionMenuItem(actions.exitAction));
    }

    /**
     * Add content to Edit menu.
     */
    private void buildEditMenu()
    {
        Menu editMenu = new ActionMenu("Edit");
        getMenus().add(editMenu);

        ResEditorActions actions = this.editor.getActions();

        List items = editMenu.getItems();
        // Undo and redo come from the base EditorActions; delete and pad are defined by this
        // editor's actions.
        items.add(new ActionMenuItem(actions.undoAction));
        items.add(new ActionMenuItem(actions.redoAction));
        items.add(new ActionMenuItem(actions.deleteAction));
        items.add(new ActionMenuItem(actions.padAction));
    }

    /**
     * Create new ToolBar containing a subset of the Menu Items.
     * @return Toolbar to include with window.
     */
    Node buildToolBar()
    {
        ResEditorActions actions = this.editor.getActions();

        // The toolbar carries only a subset of the actions: save as, import, close, pad and exit
        // have no buttons. The window asks for it once when it lays out its top area.
        ToolBar ret = new ToolBar();
        List items = ret.getItems();
        items.add(new ActionButton(actions.newAction));
        items.add(new ActionButton(actions.openAction));
        items.add(new ActionButton(actions.saveAction));
        items.add(new Separator());
        items.add(new ActionButton(actions.undoAction));
        items.add(new ActionButton(actions.redoAction));
        items.add(new Separator());
        items.add(new ActionButton(actions.deleteAction));

        return ret;
    }

    /**
     * Set up listeners for MenuBar state.
     */
    private void registerListeners()
    {
        // Guards against a second registration, which would replace the stored listener while the
        // first one stayed attached.
        assert (this.documentListener == null);

        ProfileSession profile = this.editor.getModel();

        // DOCUMENT
        this.documentListener = it -> {
            // Only a document-file change updates the recent list; refreshState runs for every
            // change delivered.
            if (it.equals(EditorModelBase.Change.DOCUMENT_FILE))
            {
                EditorModelBase.Source file = profile.getDocumentSource();
                // A null source, or one that is not user-defined, is never added to the recent
                // list.
                if ((file != null) && file.isUserDefined())
                {
                    this.recentMenu.addRecentFile(file.getPath());
                }
            }

            refreshState();
        };
        // Subscribed to DOCUMENT_FILE changes only.
        profile.addListener(this.documentListener, EditorModelBase.Change.DOCUMENT_FILE);

        // PREFERENCE
        this.preferenceListener = key -> {
            // A change to the count preference refreshes the submenu; getMaxCount reads the same
            // key, so the new limit applies on that refresh.
            if ("autofitreseditor.recentfile.count".equals(key))
            {
                if (this.recentMenu != null)
                {
                    this.recentMenu.refresh();
                }
            }
        };
        Config.addListener(this.preferenceListener,
            "autofitreseditor.recentfile.count");
    }

    private void refreshState()
    {
        boolean inEditor = this.editor.getModel().hasMetaProfile();

        MetaProfile metaProfile = this.editor.getModel().getProfile();
        boolean hasRestraints = (metaProfile != null ? metaProfile.snapshot().size() > 0 : false);

        boolean canAnalyze = ! this.editor.getResultsTable().getItems().isEmpty();
    }

	private void unregisterListeners()
	{
		// Disconnect listener from model
		this.editor.getModel().removeListener(this.documentListener);

        // Disconnect listener from Preferences
		Config.removeListener(this.preferenceListener);
	}

//  --------------------------------------------------------------------------
//  Exposed Overrides/Interfaces
//  --------------------------------------------------------------------------
	@Override
	public void dispose()
	{
		// Clear all menus and detach listeners
		getMenus().clear();
		// Listeners are removed before super.dispose, so no model or preference event reaches a
		// disposed menu bar.
		unregisterListeners();

		super.dispose();
	}

//  --------------------------------------------------------------------------
//  Inner Classes
//  --------------------------------------------------------------------------
    /**
     * File Menu Component for opening recent files.
     */
    private static class RecentFilesMenu extends AbstractRecentFilesMenu
    {
        /**
         * Used only to open chosen paths through this editor.
         */
        private final AutofitResEditor editor;

        public RecentFilesMenu(final AutofitResEditor owner)
        {
            super("Open Recent", "/graphics/icons/common/24x24/open.png");

            this.editor = owner;
            Preconditions.checkNotNull(editor);
        }

        @Override
        protected int getMaxCount()
        {
            // The limit is read from configuration on each call, not cached.
            return Config.getInt("autofitreseditor.recentfile.count");
        }

        @Override
        protected void openFile(final Path path)
        {
            // A chosen entry opens through the same task as File > Open, but with the path already
            // given.
            editor.execute(new OpenRestraintsTask(this.editor, new FileDocumentSource(path)));
        }

        @Override
        protected Path getStorePath()
        {
            // Recent entries are stored in the application's per-type path for this editor.
            return AppPaths.getRecentFilesPath(AppType.AUTOFITRESEDITOR);
        }
    }
}
