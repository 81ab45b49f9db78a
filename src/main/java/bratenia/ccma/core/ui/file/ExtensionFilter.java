package bratenia.ccma.core.ui.file;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Files of some extensions, and the folder to choose them in: filters the files a scan finds and sets up the
 * file chooser of a file field.
 */
public final class ExtensionFilter
{
	/** The extension of Profiler documents. */
	public static final String PROFILE_EXTENSION = "cnx";

	private final Path directory;
	private final List<String> extensions = new ArrayList<>();

	/** @param directory the folder to choose files in, or null */
	public ExtensionFilter(Path directory)
	{
		this.directory = directory;
	}

	public ExtensionFilter(Collection<String> extensions)
	{
		// No folder: a chooser set up from this filter starts wherever it would by default.
		this((Path) null);
		// The extensions are copied; later changes to the given collection are not seen.
		this.extensions.addAll(extensions);
	}

	/** @return the extensions accepted (without dot), to add to */
	public List<String> extensions()
	{
		// The live list: adding to it changes what accept takes.
		return extensions;
	}

	public Path getDirectory()
	{
		return directory;
	}

	/** @return whether the file's name ends with one of the extensions, case ignored */
	public boolean accept(Path file)
	{
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		// The dot is added before each extension: with "cnx", "a.CNX" is accepted but "acnx" is
		// not. With no extensions nothing is accepted.
		return extensions.stream().anyMatch(e -> name.endsWith("." + e.toLowerCase(Locale.ROOT)));
	}
}
