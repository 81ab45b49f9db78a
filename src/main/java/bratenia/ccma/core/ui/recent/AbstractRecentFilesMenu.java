package bratenia.ccma.core.ui.recent;

import bratenia.ccma.core.ui.controls.menus.ActionMenu;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * The Open Recent menu: the files opened or saved last, newest first, kept one per line in a file.
 */
public abstract class AbstractRecentFilesMenu extends ActionMenu
{
	protected AbstractRecentFilesMenu(String name, String icon)
	{
		super(name);
		// The icon is a class path resource, shown at 16 by 16 pixels.
		ImageView view = new ImageView(new Image(AbstractRecentFilesMenu.class.getResource(icon).toExternalForm()));
		view.setFitWidth(16);
		view.setFitHeight(16);
		setGraphic(view);
		// Runs the subclass's methods before the subclass constructor has run, so they must not
		// rely on its fields.
		refresh();
	}

	/** @return how many files the menu shows */
	protected abstract int getMaxCount();

	/** Opens the chosen file. */
	protected abstract void openFile(Path path);

	/** @return the file keeping the list */
	protected abstract Path getStorePath();

	/** Puts the file first in the list. */
	public void addRecentFile(Path path)
	{
		List<Path> recent = read();
		// Removal uses equals, so a path already listed moves to the front rather than appearing
		// twice.
		recent.remove(path);
		recent.add(0, path);
		List<String> lines = new ArrayList<>();
		// A negative maximum stores nothing.
		for (int i = 0; i < recent.size() && i < Math.max(getMaxCount(), 0); i++)
			lines.add(recent.get(i).toString());
		try
		{
			Files.createDirectories(getStorePath().toAbsolutePath().getParent());
			Files.write(getStorePath(), lines);
		}
		catch (IOException e)
		{
			// A failed write is only logged; the menu is still rebuilt from whatever the file
			// holds.
			Log.warn("cannot store the recent files: " + e.getMessage());
		}
		refresh();
	}

	/** Shows the stored list again. */
	public void refresh()
	{
		getItems().clear();
		List<Path> recent = read();
		for (int i = 0; i < recent.size() && i < getMaxCount(); i++)
		{
			Path path = recent.get(i);
			// Shown as the name followed by its folder in brackets; with mnemonic parsing off,
			// underscores show as they are.
			MenuItem item = new MenuItem(path.getFileName() + "  (" + path.getParent() + ")");
			item.setMnemonicParsing(false);
			item.setOnAction(e -> openFile(path));
			getItems().add(item);
		}
		// Disabled while there is nothing to open.
		setDisable(getItems().isEmpty());
	}

	private List<Path> read()
	{
		List<Path> recent = new ArrayList<>();
		try
		{
			// A missing file means an empty list; blank lines are skipped.
			if (Files.exists(getStorePath()))
				for (String line : Files.readAllLines(getStorePath()))
					if (!line.isBlank())
						recent.add(Paths.get(line));
		}
		catch (IOException e)
		{
			Log.warn("cannot read the recent files: " + e.getMessage());
		}
		return recent;
	}
}
