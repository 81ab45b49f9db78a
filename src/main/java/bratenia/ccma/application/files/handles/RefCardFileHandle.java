package bratenia.ccma.application.files.handles;

import bratenia.ccma.application.files.FileHandle;
import bratenia.ccma.application.files.types.RefCardFile;

/**
 * A files-pane entry for a reference card file.
 */
public final class RefCardFileHandle extends FileHandle
{
	public RefCardFileHandle(RefCardFile file)
	{
		// Accepts only reference card files, narrowing FileHandle's DocumentFile.
		super(file);
	}
}
