package bratenia.ccma.application.documents.sources;

import bratenia.ccma.application.files.types.DocumentFile;
import bratenia.ccma.application.tasks.options.TaskOptions;

import java.nio.file.Path;
import java.util.Map;

/**
 * A restraints file ({@code .xft} or {@code .tsv}) to open: the options of opening it.
 */
public final class FileDocumentSource extends TaskOptions implements DocumentFile
{
	private final Path path;

	/** A file the user chooses. */
	public FileDocumentSource()
	{
		// A null path means the user chooses the file.
		this(null);
	}

	public FileDocumentSource(Path path)
	{
		// Opening a restraints file carries no options.
		super(Map.of());
		this.path = path;
	}

	@Override
	public Path getPath()
	{
		return path;
	}
}
