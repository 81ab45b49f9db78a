package bratenia.ccma.spec;

import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.io.compound.CompoundFileIO;
import bratenia.ccma.core.io.oddjob.beans.CompoundData;
import bratenia.ccma.core.io.oddjob.beans.CompoundletData;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.model.compounds.WeightUtils;
import bratenia.ccma.core.model.library.LevelRegistry;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.oddjob.rules.CompoundRuleSetV1;
import bratenia.ccma.oddjob.rules.CompoundRuleSetV3;
import bratenia.ccma.oddjob.rules.CompoundletRuleSetV1;
import bratenia.ccma.oddjob.rules.CompoundletRuleSetV2;
import bratenia.ccma.oddjob.rules.CompoundletRuleSetV3;
import bratenia.utils.logging.Log;
import bratenia.utils.xml.XmlFormat;
import bratenia.utils.xml.XmlLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The compound library: the compound files shipped under {@code /library} (listed in {@code index.txt}),
 * read with the oddjob compound (v1, v3) and compoundlet (v1, v2, v3) rule sets. Compound files give the
 * whole compound model, compoundlet files only the header. The library's reference cards ({@code .xmc})
 * listed there give the compounds' formulae and weights ({@link WeightUtils}).
 */
public class CompoundRegistry extends Cache implements LevelRegistry
{
	private static final String LIBRARY = "/library/";
	/**
	 * Created and loaded only inside getInstance, under the class lock.
	 */
	private static CompoundRegistry instance;

	private final XmlLoader<CompoundletData> loader = new XmlLoader<>(LibraryFormat.class);
	/**
	 * Volatile because isBusy reads it without a lock.
	 */
	private volatile boolean busy;

	CompoundRegistry()
	{
	}

	/** @return the library, read when first asked for */
	public static synchronized CompoundRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new CompoundRegistry();
			// The library is read while the class lock is held. Other callers of getInstance wait
			// until reading finishes.
			instance.loadLibrary();
		}
		return instance;
	}

	/** @return the library as the registry of its reference sets */
	public static LevelRegistry current()
	{
		return getInstance();
	}

	/** @return the integer keys of the library */
	public static Keys keys()
	{
		return new Keys(getInstance());
	}

	@Override
	public LevelSpec find(int index)
	{
		// Only compounds that can be fitted are counted. For example, three active 600 MHz
		// compounds give LevelSpec(600, 3). An index with none gives null.
		int count = (int) getRules().stream().filter(r -> r.isActive() && r.getIndex() == index).count();
		return count == 0 ? null : new LevelSpec(index, count);
	}

	/** @return true while the library is being read */
	public boolean isBusy()
	{
		return busy;
	}

	/** @return a copy of the model of the compound with that key, or null if the library has no model of it */
	public AlignmentSettings load(ClusterKey key)
	{
		ChannelRule rule = get(key);
		// Only compounds read from full compound files are AlignmentSettings. Header-only
		// compounds give null.
		return rule instanceof AlignmentSettings ? new AlignmentSettings((AlignmentSettings) rule) : null;
	}

	/**
	 * Reads one compound or compoundlet file and adds it.
	 *
	 * @return the compound added, or null if the file cannot be read
	 */
	ChannelRule add(InputStream in)
	{
		CompoundletData data = loader.load(in);
		// A file with no UUID or with a negative save date is rejected before a key is built from
		// it.
		if (data == null || data.getUuid() == null || data.getLastSaveDateMs() < 0)
			return null;
		// Full compound files become AlignmentSettings so that load can return their model.
		ChannelRule rule = data instanceof CompoundData ? new AlignmentSettings((CompoundData) data) : new ChannelRule(data);
		// A compound with the same key as one already held replaces it.
		put(rule);
		return rule;
	}

	/**
	 * Reads the reference card of a library compound and registers its formula and weight.
	 *
	 * @return the card, or null if the file cannot be read
	 */
	private static CompoundRecord addCard(InputStream in, String name)
	{
		CompoundRecord card = new CompoundFileIO().read(in, name);
		if (card != null)
			WeightUtils.register(card);
		return card;
	}

	private void loadLibrary()
	{
		// The finally block clears busy on every exit, including when no index is found.
		busy = true;
		try (InputStream index = CompoundRegistry.class.getResourceAsStream(LIBRARY + "index.txt"))
		{
			if (index == null)
			{
				Log.warn("no compound library found");
				return;
			}
			// index.txt is read as UTF-8, one file name per line. Blank lines are skipped and
			// names are trimmed.
			BufferedReader reader = new BufferedReader(new InputStreamReader(index, StandardCharsets.UTF_8));
			for (String name = reader.readLine(); name != null; name = reader.readLine())
			{
				if (name.isBlank())
					continue;
				// Each file is closed before the next is opened. A file that cannot be read is
				// logged and skipped, and the loop goes on.
				try (InputStream in = CompoundRegistry.class.getResourceAsStream(LIBRARY + name.trim()))
				{
					// Names ending in .xmc are reference cards. They register a formula and weight
					// but are never put into the cache.
					if (in == null || (name.trim().endsWith(".xmc") ? addCard(in, name) : add(in)) == null)
						Log.warn("library compound file cannot be read: " + name);
				}
			}
		}
		catch (IOException e)
		{
			// An I/O error stops the reading. Compounds read before the error stay in the library.
			Log.warn("compound library cannot be read: " + e.getMessage());
		}
		finally
		{
			busy = false;
		}
	}

	/** The oddjob compound file formats, told apart by their namespaces; reads one compound per file. */
	public static final class LibraryFormat extends XmlFormat
	{
		@Override
		public CompoundletData parse(Object source)
		{
			List<CompoundletData> found = new ArrayList<>();
			boolean read = digest(source, found, new CompoundRuleSetV1(), new CompoundRuleSetV3(), new CompoundletRuleSetV1(),
				new CompoundletRuleSetV2(), new CompoundletRuleSetV3());
			// A file that gives anything other than exactly one compound yields null.
			return read && found.size() == 1 ? found.get(0) : null;
		}
	}
}
