package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.Collection;
import java.util.Map;

/**
 * Pins or unpins compounds of a profile (batch edit).
 */
public final class PinMarker
{
	private PinMarker()
	{
	}

	/**
	 * Returns the new annotations of the given compounds of the profile; the caller stores them.
	 */
	public static Map<ClusterKey, Annotations> pin(MetaProfile profile, Collection<ClusterKey> keys, boolean pinned)
	{
		// Only the pinned flag changes; nothing is stored in the profile here, the caller stores
		// the returned map.
		return AnnotationEdits.apply(profile, keys, a -> a.withPinned(pinned));
	}
}
