package bratenia.ccma.application.files.types;

import java.nio.file.Path;

/**
 * A document file a program is asked to open.
 */
public interface DocumentFile
{
	/** @return the file, or null when the user is to choose it */
	Path getPath();
}
