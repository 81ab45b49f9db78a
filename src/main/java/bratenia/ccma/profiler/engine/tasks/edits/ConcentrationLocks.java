package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.Collection;
import java.util.Map;

/**
 * Locks or unlocks the concentrations of compounds of a profile (batch edit).
 */
public final class ConcentrationLocks
{
	private ConcentrationLocks()
	{
	}

	/**
	 * Returns the new annotations of the given compounds of the profile; the caller stores them.
	 */
	public static Map<ClusterKey, Annotations> lock(MetaProfile profile, Collection<ClusterKey> keys, boolean locked)
	{
		// Every given key gets an entry, including those already in the requested lock state.
		return AnnotationEdits.apply(profile, keys, a -> a.withLocked(locked));
	}
}
