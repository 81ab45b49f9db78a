package bratenia.ccma.desktop;

import bratenia.utils.logging.Log;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

/**
 * Loads images from the class path, caching each by its resource path.
 */
public final class ImageLoader
{
	private static final Map<String, Image> CACHE = new ConcurrentHashMap<>();

	private ImageLoader()
	{
	}

	/**
	 * Returns the image at the given class path resource, or null if there is none.
	 */
	public static Image load(String path)
	{
		// computeIfAbsent stores no null result, so a missing or unreadable image is looked up
		// again on each call; a null path throws.
		return CACHE.computeIfAbsent(path, p ->
			{
				try (InputStream in = ImageLoader.class.getResourceAsStream(p))
					{
						return in == null ? null : new Image(in);
					}
				catch (Exception e)
					{
						// Any failure is logged and gives null, not an exception.
						Log.warn("Cannot load image " + p + ": " + e);
						return null;
					}
			});
	}
}
