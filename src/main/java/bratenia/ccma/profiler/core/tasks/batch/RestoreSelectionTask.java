package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Selects again the compounds that Remember Selection remembered, those of them in the compound table.
 * The remembered compound ids are kept in the preferences.
 */
public final class RestoreSelectionTask extends BackgroundTask
{
	private static final String KEY = "profiler.remembered.selection";
	/**
	 * Guarded by the class lock; the insertion order fixes the order of the stored string.
	 */
	private static final Set<UUID> remembered = new LinkedHashSet<>();

	private final BatchContext host;

	public RestoreSelectionTask(BatchContext host)
	{
		super(true, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		Metadata metadata = host.getMetadata();
		// Only compounds active in the current main profile can be selected; remembered ids that
		// are absent here are ignored.
		Checks.run(() -> metadata.setSelectedKeys(metadata.getMetaProfile().activeKeys().stream()
			.filter(key -> getRememberedSelection().contains(key.getUuid())).collect(Collectors.toList())));
	}

	/** Reads the remembered compounds from the preferences. */
	public static synchronized void loadRememberedSelection()
	{
		remembered.clear();
		String stored = Config.getString(KEY);
		// A missing or empty preference leaves nothing remembered.
		if (stored != null && !stored.isEmpty())
		{
			for (String id : stored.split(","))
			{
				// A malformed id makes UUID.fromString throw IllegalArgumentException, keeping
				// only the ids read before it.
				remembered.add(UUID.fromString(id));
			}
		}
	}

	/** @return the ids of the remembered compounds */
	public static synchronized Set<UUID> getRememberedSelection()
	{
		// Returns a copy, so callers can iterate over it without holding the lock.
		return Set.copyOf(remembered);
	}

	static synchronized void remember(Collection<ClusterKey> keys)
	{
		remembered.clear();
		keys.forEach(key -> remembered.add(key.getUuid()));
		// Duplicate ids collapse into one; an empty selection stores an empty string.
		Config.put(KEY, remembered.stream().map(UUID::toString).collect(Collectors.joining(",")));
	}
}
