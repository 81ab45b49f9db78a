package bratenia.ccma.core.io.packs;

import bratenia.ccma.core.io.oddjob.beans.CompoundData;
import bratenia.ccma.core.io.oddjob.beans.CompoundletData;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.logging.Log;
import bratenia.utils.xml.XmlLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a compound pack: a folder of compound files in the library's formats, listed in its {@code index.txt} (as
 * the Profiler's pack export writes it).
 */
public final class CompoundPacks
{
	private CompoundPacks()
	{
	}

	/**
	 * Returns the compound models of the pack; files that are not compounds are left out.
	 *
	 * @throws UncheckedIOException if the pack has no readable index
	 */
	public static List<AlignmentSettings> load(Path pack)
	{
		// One loader serves every file. It gives a CompoundletData, which is a CompoundData for
		// whole compounds.
		XmlLoader<CompoundletData> loader = new XmlLoader<>(CompoundRegistry.LibraryFormat.class);
		List<AlignmentSettings> compounds = new ArrayList<>();
		try
			{
				for (String name : Files.readAllLines(pack.resolve("index.txt"), StandardCharsets.UTF_8))
					{
						// Blank lines are skipped. Names are trimmed and resolved against the pack
						// folder.
						if (name.isBlank())
							{
								continue;
							}
						CompoundletData data = loader.load(pack.resolve(name.trim()));
						// Compoundlets, and files the loader gives nothing for, are logged and
						// left out rather than failing the pack.
						if (data instanceof CompoundData)
							{
								compounds.add(new AlignmentSettings((CompoundData) data));
							}
						else
							{
								Log.warn("not a compound in pack " + pack + ": " + name);
							}
					}
			}
		catch (IOException e)
			{
				// Any IOException aborts the whole pack, and compounds read so far are dropped.
				throw new UncheckedIOException(e);
			}
		return compounds;
	}
}
