package bratenia.ccma.core.data.sets;

import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * A named set of compounds, defined by which compound keys it contains.
 */
public abstract class CompoundSet
{
	/**
	 * The identity of the set. hashCode uses only this field; equals also compares the name.
	 */
	private final UUID uuid;
	private final String name;
	private final boolean custom;

	/**
	 * @param custom true for a set the user made, false for a smart set the program derives (from the
	 *        profile, the library or a batch run)
	 */
	protected CompoundSet(UUID uuid, String name, boolean custom)
	{
		this.uuid = uuid;
		this.name = name;
		this.custom = custom;
	}

	/** @return whether the compound belongs to the set */
	public abstract boolean contains(ClusterKey key);

	public UUID getUuid()
	{
		return uuid;
	}

	public String getName()
	{
		return name;
	}

	/** @return whether the set can be activated automatically: a smart set, not one the user made */
	public boolean isEnabled()
	{
		// A set made with custom true is never enabled. The flag is final, so a set never changes
		// between the two kinds.
		return !custom;
	}

	/** @return the compounds this set lists by name; none for a set that only tests membership */
	public Set<ClusterKey> getMembers()
	{
		return Collections.emptySet();
	}

	/** @return the compounds this set lists by name ({@link #getMembers()}) */
	public Set<ClusterKey> getAll()
	{
		// getAll follows getMembers, so a subclass that overrides only getMembers changes both.
		return getMembers();
	}

	/** @return the icon of the set in a list, the same whether selected or not unless a set has its own */
	public Image getIcon(boolean isSelected)
	{
		// isSelected is not used here. Every set shows the same icon unless it overrides this.
		return ImageLoader.load("/graphics/icons/profiler/cslist/24x24/compound.set.png");
	}

	@Override
	public boolean equals(Object o)
	{
		// Sets with the same uuid but different names are unequal but hash alike. That keeps
		// equals and hashCode consistent, since equal sets always share a uuid.
		return o instanceof CompoundSet && uuid.equals(((CompoundSet) o).uuid) && name.equals(((CompoundSet) o).name);
	}

	@Override
	public int hashCode()
	{
		return uuid.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
