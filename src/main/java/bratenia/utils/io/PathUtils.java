package bratenia.utils.io;

import bratenia.utils.logging.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Helpers for file paths and file names.
 */
public final class PathUtils
{
	private PathUtils()
	{
	}

	/** @return the file's name, the last element of its path */
	public static String baseName(Path path)
	{
		Path name = path.getFileName();
		return name == null ? "" : name.toString();
	}

	/** @return the file name's extension with its dot (".xmc"), or "" if it has none */
	public static String getExtension(Path path)
	{
		String name = baseName(path);
		int dot = name.lastIndexOf('.');
		// A dot at index 0 is not an extension: ".project" gives "" and "a.tar.gz" gives ".gz".
		return dot <= 0 ? "" : name.substring(dot);
	}

	/** @return the path with the extension of its file name removed */
	public static Path stripExtension(Path path)
	{
		String name = baseName(path);
		String ext = getExtension(path);
		return path.resolveSibling(name.substring(0, name.length() - ext.length()));
	}

	/** @return the folder holding the file, or null if the path has none */
	public static Path parentDirectory(Path path)
	{
		// Made absolute first, so a bare "a.txt" still has a parent.
		return path.toAbsolutePath().getParent();
	}

	/**
	 * Builds a file name from a name that may hold characters no file system allows, adding the extension.
	 *
	 * @param name the name, e.g. a compound's name
	 * @param extension the extension with its dot
	 * @param taken file names already in use, or null; a number is added to the name until it is none of them
	 * @return the file name
	 */
	public static String buildFileName(String name, String extension, String[] taken)
	{
		// Each reserved or control character becomes '_': "a/b: c" gives "a_b_ c".
		String base = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
		List<String> used = taken == null ? List.of() : Arrays.asList(taken);
		String file = base + extension;
		// Numbering starts at 2: with "x.csv" taken the result is "x (2).csv". Names are compared
		// case-sensitively.
		for (int i = 2; used.contains(file); i++)
			file = base + " (" + i + ")" + extension;
		return file;
	}

	/** @return the deepest folder holding all the paths, or null if they share none */
	public static Path commonParent(Collection<Path> paths)
	{
		Path common = null;
		for (Path p : paths)
		{
			Path dir = p.toAbsolutePath().getParent();
			if (common == null)
				common = dir;
			// Climbs until common holds dir. startsWith compares whole elements, so /a/bc is not
			// under /a/b; a path on another root ends in null.
			while (common != null && (dir == null || !dir.startsWith(common)))
				common = common.getParent();
			if (common == null)
				return null;
		}
		return common;
	}

	/** Deletes the file if it exists, logging a failure. @return true if the file is gone */
	public static boolean delete(Path path)
	{
		try
		{
			// A file that is already missing counts as deleted.
			Files.deleteIfExists(path);
			return true;
		}
		catch (IOException e)
		{
			Log.warn("cannot delete " + path + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Shortens a path text with an ellipsis in its middle until it fits the width in the font.
	 *
	 * @return the text, shortened if needed
	 */
	public static String abbreviate(String text, double width, Font font)
	{
		Text measure = new Text(text);
		measure.setFont(font);
		String shown = text;
		int cut = 1;
		// One more character is cut on each pass; the shortest result is the ellipsis and the last
		// character.
		while (measure.getLayoutBounds().getWidth() > width && cut < text.length())
		{
			int keep = text.length() - cut;
			// Half the kept characters go before the ellipsis and the rest after: 10 characters
			// with cut 3 keep 3 in front and 4 behind.
			shown = text.substring(0, keep / 2) + "\u2026" + text.substring(text.length() - (keep - keep / 2));
			measure.setText(shown);
			cut++;
		}
		return shown;
	}
}
