package bratenia.ccma.core.ui.files;

import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.editor.base.EditorContext;
import bratenia.utils.checks.Checks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * The file chooser of the editors: starts in the editor's folder, remembers the folder chosen, and adds the
 * chosen filter's extension to a saved file's name that has none.
 */
public final class FileChooser
{
	/** Reference card files. */
	public static final ExtensionFilter METACOMPOUND_FILTER = new ExtensionFilter(
		CompoundFileMessages.metaCompoundFilterDesc$, "*.xmc");
	/** Autofit restraints files. */
	public static final ExtensionFilter XFT_FILTER = new ExtensionFilter(CompoundFileMessages.restraintsFilterDesc$, "*.xft");
	/** Tab-separated restraints. */
	public static final ExtensionFilter TSV_FILTER = new ExtensionFilter(CompoundFileMessages.tsvFilterDesc$, "*.tsv");
	/** Metaprofile files. */
	public static final ExtensionFilter META_PROFILE_FILTER = new ExtensionFilter(
		CompoundFileMessages.metaProfileFilterDesc$, "*.xft");

	private final javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
	private final EditorContext location;

	public FileChooser(EditorContext location)
	{
		this.location = location;
		// The chooser starts in the editor's folder, if that folder exists.
		setFolder(location.getDirectory());
	}

	public void setTitle(String title)
	{
		chooser.setTitle(title);
	}

	/** @return the filters offered, to add to */
	public List<ExtensionFilter> getFilters()
	{
		return chooser.getExtensionFilters();
	}

	/** Selects the filter offered first. */
	public void setFilter(ExtensionFilter filter)
	{
		chooser.setSelectedExtensionFilter(filter);
	}

	/** Starts in the file's folder with its name filled in. */
	public void setSelectedFile(Path file)
	{
		// A relative path is resolved against the working directory before its folder is taken.
		setFolder(file.toAbsolutePath().getParent());
		// A root path has no file name, so none is filled in.
		if (file.getFileName() != null)
			chooser.setInitialFileName(file.getFileName().toString());
	}

	/** @return the file chosen to open, or null; the chooser is shown on the graphics thread from any thread */
	public Path showOpenDialog(Window owner)
	{
		File[] file = new File[1];
		// The array carries the answer out of the lambda that shows the chooser.
		Checks.run(() -> file[0] = chooser.showOpenDialog(owner));
		return chosen(file[0], false);
	}

	/** @return the file chosen to save to, or null */
	public Path showSaveDialog(Window owner)
	{
		// Unlike showOpenDialog, the chooser is shown on the caller's thread, which JavaFX
		// requires to be the graphics thread.
		return chosen(chooser.showSaveDialog(owner), true);
	}

	private void setFolder(Path folder)
	{
		// A folder that is null or does not exist is ignored, and the chooser keeps its previous
		// start.
		if (folder != null && Files.isDirectory(folder))
			chooser.setInitialDirectory(folder.toFile());
	}

	private Path chosen(File file, boolean save)
	{
		if (file == null)
			return null;
		Path path = file.toPath();
		ExtensionFilter filter = chooser.getSelectedExtensionFilter();
		// Only a saved name without any dot gets the extension: with "*.xft", "data" becomes
		// "data.xft", while "v1.2" is kept.
		if (save && filter != null && !path.getFileName().toString().contains("."))
			path = path.resolveSibling(path.getFileName() + filter.getExtensions().get(0).replace("*", ""));
		// The folder is remembered in the editor for both open and save.
		location.setDirectory(path.getParent());
		return path;
	}
}
