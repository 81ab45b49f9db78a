package bratenia.ccma.core.model.library;

import bratenia.ccma.core.ui.dialog.progress.Session;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The reference compound sets of the library: one entry per set index ({@link ChannelRule#getIndex()}, the
 * spectrometer frequency in MHz its compounds were recorded at), holding those compounds.
 */
public final class ProfileEntries
{
	/** One reference compound set. */
	public static final class Entry
	{
		/** the spectrometer frequency (MHz) of the set */
		public final int index;
		/** the compounds of the set */
		public final List<ClusterKey> keys = new ArrayList<>();

		Entry(int index)
		{
			this.index = index;
		}
	}

	private ProfileEntries()
	{
	}

	/** @return the sets of the compound library, by frequency */
	public static List<Entry> all()
	{
		TreeMap<Integer, Entry> entries = new TreeMap<>();
		for (ChannelRule rule : CompoundRegistry.getInstance().getRules())
		{
			// The first rule of an index creates its entry. E.g. rules at 600, 400, 600 MHz give
			// two entries, 400 with one key, then 600 with two.
			entries.computeIfAbsent(rule.getIndex(), Entry::new).keys.add(rule.getKey());
		}
		// Each call builds fresh entries in ascending frequency, so callers may change the list
		// freely.
		return new ArrayList<>(entries.values());
	}

	/**
	 * @param indexes the frequencies (MHz) wanted
	 * @param state stops the search when cancelled; may be null
	 * @param listener told of each set found; may be null
	 * @return the sets of those frequencies
	 */
	public static List<Entry> select(Collection<Integer> indexes, Session.State state, Consumer<Entry> listener)
	{
		List<Entry> found = new ArrayList<>();
		for (Entry entry : all())
		{
			// Cancelling stops before the next set; the sets found so far are still returned.
			if (state != null && state.isCancelled())
				break;
			// An empty collection of frequencies selects nothing.
			if (indexes.contains(entry.index))
			{
				found.add(entry);
				if (listener != null)
					listener.accept(entry);
			}
		}
		return found;
	}
}
