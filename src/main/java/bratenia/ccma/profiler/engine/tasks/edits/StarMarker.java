package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.Collection;
import java.util.Map;

/**
 * Stars or unstars compounds of a profile (batch edit).
 */
public final class StarMarker
{
	private StarMarker()
	{
	}

	/**
	 * Returns the new annotations of the given compounds of the profile; the caller stores them.
	 */
	public static Map<ClusterKey, Annotations> mark(MetaProfile profile, Collection<ClusterKey> keys, boolean starred)
	{
		// Only the starred flag changes; nothing is stored in the profile here, the caller stores
		// the returned map.
		return AnnotationEdits.apply(profile, keys, a -> a.withStarred(starred));
	}
}
