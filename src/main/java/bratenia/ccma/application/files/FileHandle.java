package bratenia.ccma.application.files;

import bratenia.ccma.application.files.types.DocumentFile;

/**
 * An entry of a files pane: a document file, shown by its name.
 */
public abstract class FileHandle
{
	private final DocumentFile file;

	protected FileHandle(DocumentFile file)
	{
		this.file = file;
	}

	public DocumentFile getFile()
	{
		return file;
	}

	@Override
	public String toString()
	{
		// Shows the last path element only, so /data/card.xmc shows as card.xmc.
		return file.getPath().getFileName().toString();
	}
}
