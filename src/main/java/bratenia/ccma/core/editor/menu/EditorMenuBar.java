package bratenia.ccma.core.editor.menu;

import bratenia.ccma.application.AppType;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.editor.component.AbstractEditor;
import bratenia.ccma.core.ui.controls.menus.ActionMenu;
import bratenia.ccma.core.ui.controls.menus.ActionMenuItem;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.utils.PlatformDetector;

import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * An editor's menu bar: the editor adds its menus, then the application menus (View with the sidebars;
 * Help with About, and Preferences on macOS), then {@link #completeMenus()} tidies the separators.
 */
public abstract class EditorMenuBar extends MenuBar
{
	private final AbstractEditor editor;

	protected EditorMenuBar(AbstractEditor editor)
	{
		this.editor = editor;
	}

	/** Adds the menus every program has. */
	protected void addApplicationMenus(AppType type)
	{
		Menu view = new ActionMenu(CompoundFileMessages.viewMenuName$);
		view.getItems().add(new ActionMenuItem(editor.getSidebarActions().getLeftSidebarAction()));
		view.getItems().add(new ActionMenuItem(editor.getSidebarActions().getRightSidebarAction()));
		Menu help = new ActionMenu(CompoundFileMessages.helpMenuName$);
		// On macOS, Preferences is placed in the Help menu.
		if (PlatformDetector.isMac())
			help.getItems().add(new ActionMenuItem(editor.getMenuActions().getPreferencesAction()));
		MenuItem about = new MenuItem(CompoundFileMessages.printf(CompoundFileMessages.aboutActionName$, type.getTitle()));
		// The About dialog is owned by the editor window and titled with the item's own text.
		about.setOnAction(e -> Dialogs.show(editor.getEditorWindow(),
			CompoundFileMessages.printf(CompoundFileMessages.aboutText$, type.getTitle()), about.getText(), Dialogs.INFO, true));
		help.getItems().add(about);
		getMenus().addAll(view, help);
	}

	/** Drops separators at the ends of the menus and doubled ones (left where items were left out). */
	protected void completeMenus()
	{
		for (Menu menu : getMenus())
		{
			List<MenuItem> items = menu.getItems();
			// The loop walks backward so that a removal never shifts items not yet visited. For
			// example, [sep, A, sep, sep, B, sep] becomes [A, sep, B].
			for (int i = items.size() - 1; i >= 0; i--)
			{
				boolean separator = items.get(i) instanceof SeparatorMenuItem;
				if (separator && (i == 0 || i == items.size() - 1 || items.get(i - 1) instanceof SeparatorMenuItem))
					items.remove(i);
			}
		}
	}

	public void dispose()
	{
		// Drops every menu, including the application menus.
		getMenus().clear();
	}
}
