package bratenia.ccma.compoundset;

import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.profiler.Messages;
import bratenia.utils.Strings2;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * A compound set holding the subset of a mixture's compounds selected by its
 * type, with an icon for display in a list.
 */
public final class CompoundSetList extends CompoundSet
{
	// list of the types of compound sets we can have.
	static enum CompoundSetType
	{
		/**
		 * Each type has its own fixed id, passed to the base class as the set's id.
		 */
		ALL(UUID.fromString("26e7d65f-5fe0-5751-ab40-7dc32c123456"), Messages.cslistMPCompoundAllSetName$),
		FIT(UUID.fromString("a503f538-535e-4d25-a178-2b30d69d4328"), Messages.cslistMPCompoundSetFitName$),
		STARRED(UUID.fromString("6349df4a-3ac0-4132-b9ba-be710a5c59ab"), Messages.cslistMPCompoundSetStarredName$),
		LOCKED(UUID.fromString("1349df4a-3ac0-4132-b9ba-be710a5c59ab"), Messages.cslistMPCompoundSetLockedName$),
		PINNED(UUID.fromString("5df16add-9903-437e-a877-f1a93e5a86ec"), Messages.cslistMPCompoundSetPinnedName$),
		PEAKANNOTATED(UUID.fromString("8889df4a-3ac0-4132-b9ba-be710a5c59ab"), Messages.cslistMPCompoundSetPeakAnnotatedName$),
		COLORED(UUID.fromString("abe4148f-29c4-478a-85a7-16597bdbdb91"), Messages.cslistMPCompoundSetColoredName$);
		// our Ids and primary data will be stored in these.
		private final UUID id;
		private final String displayName;

		CompoundSetType(UUID newId, String newDisplayName)
		{
			Preconditions.checkArgument(!Strings2.isNullOrEmpty(newDisplayName));
			Preconditions.checkNotNull(newId);

			id = newId;
			displayName = newDisplayName;
		}

		/**
		 * Obtains the type's compound set ID.
		 *
		 * @return The type's compound set ID. Not {@code null}.
		 */
		public UUID getId()
		{
			return id;
		}

		/**
		 * Obtains the type's display name.
		 *
		 * @return The type's display name. Not {@code null}.
		 */
		public String getDisplayName()
		{
			return displayName;
		}
	}

	private final CompoundSetType setType;
	private final Set<ClusterKey> members;

	/**
	 * Constructs an instance that contains a subset of the complex mixture's
	 * compounds for the specified type.
	 *
	 * @param mixture          The mixture whose compounds should be used, or
	 *                         {@code null} for no members.
	 * @param newSetType       The type of list to create, not {@code null}.
	 */
	CompoundSetList(MetaProfile mixture, CompoundSetType newSetType)
	{
		// do the base class init.
		super(newSetType.getId(), newSetType.getDisplayName(), false);

		// initialize our instance data.
		setType = newSetType;

		// initialize the immutable members if available.
		if (mixture == null)
			members = Collections.emptySet();
		else
		{
			// used to filter members in the complete set.
			Predicate<ClusterKey> predicate = null;

			// init the filter type
			switch (newSetType)
			{
			case ALL:
				predicate = null;
				break;
			case FIT:
				predicate = (value) ->
				{
					// A compound counts as fitted if it was fitted manually or by autofit.
					return mixture.isFitted(value) ? true : mixture.isAutoFitted(value);
				};
				break;
			case STARRED:
				predicate = (value) ->
				{
					return mixture.getAnnotations(value).isStarred();
				};
				break;
			case LOCKED:
				predicate = (value) ->
				{
					return mixture.getAnnotations(value).isLocked();
				};
				break;
			case PINNED:
				predicate = (value) ->
				{
					return mixture.getAnnotations(value).isPinned();
				};
				break;
			case PEAKANNOTATED:
				predicate = (value) ->
				{
					return mixture.getAnnotations(value).isPeakAnnotated();
				};
				break;
			case COLORED:
				predicate = (value) ->
				{
					return mixture.getAnnotations(value).hasColor();
				};
				break;
			}

			// if the predicate indicates all members, just copy all keys, otherwise
			// filter them.
			if (predicate == null)
				members = Collections.unmodifiableSet(mixture.activeKeys());
			else
				members = ImmutableSet.copyOf(Sets.filter(mixture.activeKeys(), predicate));
		}
	}

	int size()
	{
		return members.size();
	}

	CompoundSetType getSetType()
	{
		return setType;
	}

	//
	// CompoundSet Implementation
	//

	@Override
	public boolean contains(ClusterKey key)
	{
		return members.contains(key);
	}

	@Override
	public Image getIcon(boolean isSelected)
	{
		if (isSelected)
		{
			// default out of style.
			Image image = null;

			// the icon path, must be static.
			switch (setType)
			{
			case ALL:
				// ALL uses the base class icon even when selected.
				image = super.getIcon(isSelected);
				break;
			case FIT:
				image = ImageLoader.load("/graphics/icons/profiler/cslist/24x24/fit.set.png");
				break;
			case STARRED:
				image = ImageLoader.load("/graphics/icons/profiler/cslist/24x24/starred.set.png");
				break;
			case LOCKED:
				image = ImageLoader.load("/graphics/icons/profiler/cslist/24x24/lock.set.png");
				break;
			case PINNED:
				image = ImageLoader.load("/graphics/icons/profiler/cslist/24x24/pinned.set.png");
				break;
			case PEAKANNOTATED:
				image = ImageLoader.load("/graphics/icons/profiler/cslist/24x24/peakannotated.set.png");
				break;
			case COLORED:
				image = ImageLoader.load("/graphics/icons/profiler/cslist/24x24/colored.set.png");
				break;
			}

			// assert if we couldn't get an image.
			assert (image != null);
			return image;
		} else
			return super.getIcon(isSelected);
	}

	//
	// Object Override
	//

	/**
	 * Determines if this object is equal to that specified.
	 *
	 * @param obj The object to compare to this.
	 * @return {@code true} if the objects are the same; {@code false} if they are
	 *         not.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;

		// determine if we have a matching object.
		if (obj instanceof CompoundSetList)
		{
			CompoundSetList otherList = (CompoundSetList) obj;

			// Uses the same fields as hashCode, so equal lists always hash alike.
			result = super.equals(obj) && members.equals(otherList.members) && setType == otherList.setType;
		}

		return result;
	}

	/**
	 * Obtains an integer hash code for this object.
	 *
	 * @return An integer sufficient to act as a hash code for this object.
	 */
	@Override
	public int hashCode()
	{
		return super.hashCode() + 3 * members.hashCode() + 7 * setType.hashCode();
	}

	@Override
	public Set<ClusterKey> getMembers()
	{
		// The returned set is unmodifiable.
		return members;
	}
}
