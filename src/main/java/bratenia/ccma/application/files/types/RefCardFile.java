package bratenia.ccma.application.files.types;

import bratenia.ccma.application.tasks.options.MetaCompoundOptions;

import java.nio.file.Path;
import java.util.Map;

/**
 * A reference card ({@code .xmc}) file to open: the options of opening it.
 */
public final class RefCardFile extends MetaCompoundOptions implements DocumentFile
{
	private final Path path;

	/** A card file the user chooses. */
	public RefCardFile()
	{
		// A null path means the user chooses the card file.
		this(null);
	}

	public RefCardFile(Path path)
	{
		// Opening a card carries no options.
		super(Map.of());
		this.path = path;
	}

	@Override
	public Path getPath()
	{
		return path;
	}
}
