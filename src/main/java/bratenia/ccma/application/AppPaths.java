package bratenia.ccma.application;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the suite keeps its files: the application folder ({@code .bratenia} in the user's home,
 * or the folder the system property {@code bratenia.home} names) and the documents folder
 * ({@code Documents/Bratenia} in the user's home, or {@code documents} in the moved application folder).
 */
public final class AppPaths
{
	private static final String HOME_PROPERTY = "bratenia.home";

	private AppPaths()
	{
	}

	/** @return the application folder, holding preferences and recent-file lists */
	public static Path getBasePath()
	{
		String moved = System.getProperty(HOME_PROPERTY);
		// The property value is used as given; a relative value resolves against the working
		// directory.
		return moved != null ? Paths.get(moved) : Paths.get(System.getProperty("user.home"), ".bratenia");
	}

	/** @return the default folder for the user's documents */
	public static Path getDocumentDirectory()
	{
		// This tests the property, not the resulting path, so documents move into the base folder
		// only when the property is set.
		return System.getProperty(HOME_PROPERTY) != null ? getBasePath().resolve("documents")
				: Paths.get(System.getProperty("user.home"), "Documents", "Bratenia");
	}

	/** @return the file listing a program's recently opened files */
	public static Path getRecentFilesPath(AppType app)
	{
		// For example, AppType.REFEDITOR gives refeditor-recent.txt inside the base folder.
		return getBasePath().resolve(app.getName() + "-recent.txt");
	}

	/** @return the file holding the user's own chemical shift indicators */
	public static Path getCustomCsiFile()
	{
		return getBasePath().resolve("custom-csi.xml");
	}
}
