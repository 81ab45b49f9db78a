package bratenia.ccma.profile;

import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.utils.checks.Checks;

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
	
	@Override
	public void reset()
	{
		super.reset();
		this.setProfile(new MetaProfile());

		// Clear the selection
		super.setSelection((EditorModelBase.Selection) null);
	}

	public boolean isEmpty()
	{
		return profile.getActiveLocations().size() == 0;
	}
	
	public MetaProfile getProfile()
	{
		return profile;
	}

	public void setProfile(MetaProfile new_profile)
	{
		final MetaProfile new_profile_final = new_profile == null ? new MetaProfile() : new_profile;
		
		Checks.run(() -> {
			profile.copyFrom(new_profile_final);
			fireChanged(ProfileStage.METAPPROFILE);
		});
	}
}
