package bratenia.ccma.core.ui.files;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * What a file field offers to choose: the folder to start in or an initial file, a description, and the
 * file name filters with the one selected.
 */
public final class FileSpec
{
	/** The filter of all files. */
	public static final ExtensionFilter DEFAULT_FILTER = new ExtensionFilter("All files", "*");

	private final List<ExtensionFilter> filters = new ArrayList<>();
	private Path directory;
	private Path initialPath;
	private String description;
	private ExtensionFilter selectedFilter;

	/** @param directory the folder to start in, or null */
	public FileSpec(Path directory)
	{
		this.directory = directory;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/** @return the filters offered, to add to */
	public List<ExtensionFilter> getFilters()
	{
		return filters;
	}

	public void setSelectedFilter(ExtensionFilter filter)
	{
		selectedFilter = filter;
	}

	/** Starts with this file chosen, in its folder. */
	public void setInitialPath(Path path)
	{
		initialPath = path;
		// The start folder follows the initial file, replacing the one given to the constructor; a
		// relative path is resolved against the working directory.
		directory = path.toAbsolutePath().getParent();
	}

	/** Sets up a chooser as specified; the chosen file starts as the initial one. */
	public void configure(javafx.stage.FileChooser chooser)
	{
		chooser.setTitle(description);
		// setAll replaces whatever filters the chooser had.
		chooser.getExtensionFilters().setAll(filters);
		chooser.setSelectedExtensionFilter(selectedFilter);
		// A folder that does not exist is skipped, and the chooser keeps its own start.
		if (directory != null && directory.toFile().isDirectory())
			chooser.setInitialDirectory(directory.toFile());
		// A root path has no file name to fill in.
		if (initialPath != null && initialPath.getFileName() != null)
			chooser.setInitialFileName(initialPath.getFileName().toString());
	}

	/** @return the file to start with, or null */
	public Path getInitialPath()
	{
		return initialPath;
	}
}
