package bratenia.ccma.common.io.xft;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;

import java.nio.file.Path;

/**
 * A restraints file (.xft): metaprofile XML whose compounds hold the restraint windows.
 */
public final class XftFile
{
	/**
	 * One loader per XftFile, shared by read and write.
	 */
	private final MetaProfileLoader loader = new MetaProfileLoader();

	/** @return the profile read, or null if the file cannot be read or is not a valid metaprofile */
	public MetaProfile read(Path path)
	{
		// Null covers both an unreadable file and an invalid profile; the two can't be told apart
		// here.
		return loader.load(path);
	}

	/** @return true if the profile was written */
	public boolean write(MetaProfile profile, Path path)
	{
		return loader.save(profile, path);
	}
}
