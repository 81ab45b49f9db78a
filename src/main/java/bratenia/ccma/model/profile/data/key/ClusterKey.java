package bratenia.ccma.model.profile.data.key;

import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundRegistry;

import java.util.Comparator;
import java.util.UUID;

/**
 * Identifies one version of a library compound: its UUID and the time it was last saved. The backup name is
 * the name recorded with the key, shown when the compound is not in the library.
 */
public final class ClusterKey implements Comparable<ClusterKey>
{
	/**
	 * Ordered by UUID, then by save time, so the versions of one compound sort together, oldest
	 * first. The backup name plays no part, here or in equals.
	 */
	private static final Comparator<ClusterKey> ORDER =
		Comparator.comparing(ClusterKey::getUuid).thenComparingLong(ClusterKey::getLastSaveDateMs);

	private final UUID uuid;
	private final long lastSaveDateMs;
	private final String backupName;

	public ClusterKey(UUID uuid, long lastSaveDateMs, String backupName)
	{
		this.uuid = uuid;
		this.lastSaveDateMs = lastSaveDateMs;
		this.backupName = backupName;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	public long getLastSaveDateMs()
	{
		return lastSaveDateMs;
	}

	public String getBackupName()
	{
		return backupName;
	}

	/** @return the library's name of the compound, or the backup name if it is not in the library */
	public String getName()
	{
		// Looked up on every call, so the name follows the registry's current content.
		ChannelRule rule = CompoundRegistry.getInstance().get(this);
		return rule != null ? rule.getName() : backupName;
	}

	/** @return the compound's name ({@link #getName()}) */
	public String name()
	{
		return getName();
	}

	/** @return the compound's name as the user sees it ({@link #getName()}) */
	public String label()
	{
		return getName();
	}

	/** @return the compound's id: made from its UUID, the same for every version of the compound */
	public int id()
	{
		return uuid.hashCode();
	}

	/** @return true if the compound was never saved to the library */
	public boolean isNew()
	{
		return lastSaveDateMs <= 0;
	}

	@Override
	public int compareTo(ClusterKey other)
	{
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ClusterKey && compareTo((ClusterKey) o) == 0;
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals: it uses the UUID and the save time, never the backup name.
		return uuid.hashCode() * 31 + Long.hashCode(lastSaveDateMs);
	}

	@Override
	public String toString()
	{
		return backupName + " [" + uuid + "@" + lastSaveDateMs + "]";
	}
}
