package bratenia.ccma.common.ui.chooser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * What a file chooser shows: its title, start folder and file type filters.
 */
public final class FileChooserSpec
{
	/** pH files: text with one spectrum name and its pH per line */
	public static final ExtensionFilter PH_FILE_FILTER = new ExtensionFilter("pH files (*.txt, *.csv)", "*.txt", "*.csv");

	private final Path baseDirectory;
	/**
	 * A live list; filters added to it appear in the chooser in this order.
	 */
	private final List<ExtensionFilter> extensionFilters = new ArrayList<>();
	private String title;

	public FileChooserSpec(Path baseDirectory)
	{
		this.baseDirectory = baseDirectory;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public List<ExtensionFilter> getExtensionFilters()
	{
		return extensionFilters;
	}

	/**
	 * Returns a file chooser set up from this spec.
	 */
	public FileChooser toChooser()
	{
		FileChooser chooser = new FileChooser();
		chooser.setTitle(title);
		// Replaces any filters the new chooser had.
		chooser.getExtensionFilters().setAll(extensionFilters);
		// Checked each time a chooser is made, so a base folder missing or not a folder at that
		// moment is left unset.
		if (baseDirectory != null && Files.isDirectory(baseDirectory))
			{
				chooser.setInitialDirectory(baseDirectory.toFile());
			}
		return chooser;
	}
}
