package bratenia.ccma.core.ui.data;

import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.io.compound.CompoundFileIO;
import bratenia.ccma.core.model.compounds.WeightUtils;
import bratenia.utils.files.FilePatternMatcher;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The user's reference cards: the {@code .xmc} files of the reference card folder, by CCID. The folder is
 * read again after {@link #invalidate()} (called when a card is saved).
 */
public final class RefCardLibrary
{
	private static final PathMatcher CARDS = new FilePatternMatcher(FileType.XMC.getPattern());
	/**
	 * Volatile, so a bump made on any thread is seen by every library at its next look-up.
	 */
	private static volatile int generation = 0;

	private final Path folder;
	private final Map<Long, Path> cards = new HashMap<>();
	/**
	 * -1 differs from the starting generation 0, so the first look-up reads the folder.
	 */
	private int readGeneration = -1;

	private RefCardLibrary(Path folder)
	{
		this.folder = folder;
	}

	/** @return the library of the cards in the folder (which need not exist yet) */
	public static RefCardLibrary load(Path folder)
	{
		RefCardLibrary library = new RefCardLibrary(folder);
		// Reads the folder at once, so the cards' weights are registered when the library is made;
		// the result for CCID -1 is discarded.
		library.find(-1);
		return library;
	}

	/** Makes every library read its folder again at its next look-up. */
	public static void invalidate()
	{
		generation++;
	}

	/** @return the card file with the CCID, or null if the folder holds none */
	public synchronized Path find(long ccid)
	{
		if (readGeneration != generation)
		{
			// Set before reading, so a folder that fails to list is not tried again until the next
			// invalidate().
			readGeneration = generation;
			// Cleared first, so cards removed from the folder are forgotten.
			cards.clear();
			if (Files.isDirectory(folder))
			{
				try (Stream<Path> files = Files.list(folder))
				{
					files.filter(CARDS::matches).forEach(p -> {
						CompoundRecord r = new CompoundFileIO().read(p);
						// A file that does not read as a card is skipped; of two cards with one
						// CCID, the one listed last wins.
						if (r != null)
						{
							cards.put(r.getCcid(), p);
							WeightUtils.register(r);
						}
					});
				}
				catch (IOException e)
				{
					// After this the look-up finds nothing until invalidate() is called.
					Log.warn("cannot list reference cards in " + folder + ": " + e.getMessage());
				}
			}
		}
		return cards.get(ccid);
	}
}
