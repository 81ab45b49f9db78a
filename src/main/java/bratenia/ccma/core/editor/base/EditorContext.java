package bratenia.ccma.core.editor.base;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The context an editor's file choosers share: the folder they start in, which follows the user's choices.
 */
public final class EditorContext
{
	/**
	 * The user's home folder is read once, when the context is made. Choosers start there until
	 * setDirectory changes it.
	 */
	private Path directory = Paths.get(System.getProperty("user.home"));

	/** @return the folder file choosers start in */
	public Path getDirectory()
	{
		return directory;
	}

	public void setDirectory(Path directory)
	{
		this.directory = directory;
	}
}
