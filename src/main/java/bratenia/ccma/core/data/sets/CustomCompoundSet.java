package bratenia.ccma.core.data.sets;

import java.util.UUID;

/**
 * A compound set made by the user, rather than one the program derives from a profile.
 */
public abstract class CustomCompoundSet extends CompoundSet
{
	protected CustomCompoundSet(UUID uuid, String name)
	{
		// Passing true makes isEnabled false, so a set the user made is never activated
		// automatically.
		super(uuid, name, true);
	}
}
