package bratenia.ccma.profile;

import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.utils.checks.Checks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Editor model holding the restraints profile.
 */
public final class ProfileSession extends EditorModelBase
{
	/** Parts of the session reported in change notifications. */
	public enum ProfileStage
	{
		METAPPROFILE,
		
		LOWERBOUND,
		
		UPPERBOUND
	}
	
	private MetaProfile profile = new MetaProfile();

	/** Operations running on the session, by id. */
	private final Set<String> operations = ConcurrentHashMap.newKeySet();
	
	@Override
	public void reset()
	{
		super.reset();
		// The session's profile object is never replaced: setProfile copies into it, so a
		// reference returned by getProfile stays valid after a reset.
		this.setProfile(new MetaProfile());

		// Clear the selection
		super.setContext(null);
	}

	public boolean isEmpty()
	{
		// Empty means the profile has no active keys, whatever else it holds.
		return profile.activeKeys().size() == 0;
	}
	
	public MetaProfile getProfile()
	{
		return profile;
	}

	public void setProfile(MetaProfile newProfile)
	{
		// A null argument is treated as an empty profile, so the field never becomes null.
		final MetaProfile profileToCopy = newProfile == null ? new MetaProfile() : newProfile;
		
		Checks.run(() -> {
			profile.copyFrom(profileToCopy);
			firePropertyChanged(ProfileStage.METAPPROFILE);
		});
	}

	/** @return true: the session always holds a profile, empty for a new document */
	public boolean hasMetaProfile()
	{
		return profile != null;
	}

	/** Marks the start of an operation; the session is not ready until it ends. */
	public void beginOperation(String id)
	{
		// The ids form a set, so beginning the same id twice is undone by a single endOperation.
		operations.add(id);
	}

	public void endOperation(String id)
	{
		operations.remove(id);
	}

	/** @return true when no operation is running */
	public boolean isReady()
	{
		return operations.isEmpty();
	}
}
