package bratenia.utils.files;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * Matches a file's name (not its folder) against a glob pattern such as {@code *.xmc}, ignoring case.
 */
public final class FilePatternMatcher implements PathMatcher
{
	private final PathMatcher glob;

	public FilePatternMatcher(String pattern)
	{
		// Both the pattern and the name are lowercased, which is how case is ignored.
		glob = FileSystems.getDefault().getPathMatcher("glob:" + pattern.toLowerCase());
	}

	@Override
	public boolean matches(Path path)
	{
		Path name = path.getFileName();
		// A path without a name, such as a root, never matches.
		return name != null && glob.matches(name.getFileSystem().getPath(name.toString().toLowerCase()));
	}
}
