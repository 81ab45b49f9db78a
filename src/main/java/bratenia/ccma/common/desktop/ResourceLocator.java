package bratenia.ccma.common.desktop;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Finds a resource by name: a file of that path, otherwise a resource on the class path.
 */
public final class ResourceLocator
{
	private ResourceLocator()
	{
	}

	/**
	 * @return the resource's URL, or null if there is neither a file nor a class path resource of that name
	 */
	public static URL findResource(String name)
	{
		Path file = Paths.get(name);
		// A file of this name wins over a class path resource of the same name.
		if (Files.isRegularFile(file))
		{
			try
			{
				return file.toUri().toURL();
			}
			catch (MalformedURLException ex)
			{
				return null;
			}
		}
		// Class path names are separated by '/' and have no leading slash.
		return ResourceLocator.class.getClassLoader().getResource(name);
	}
}
