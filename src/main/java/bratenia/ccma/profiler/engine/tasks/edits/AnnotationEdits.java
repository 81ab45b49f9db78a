package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

/**
 * Computes changed annotations of some compounds of a profile, as the batch annotation edits do.
 */
final class AnnotationEdits
{
	private AnnotationEdits()
	{
	}

	static Map<ClusterKey, Annotations> apply(MetaProfile profile, Collection<ClusterKey> keys, UnaryOperator<Annotations> change)
	{
		// The result is sorted by key, and duplicate keys collapse to one entry. The profile
		// itself is not changed.
		Map<ClusterKey, Annotations> result = new TreeMap<>();
		for (ClusterKey key : keys)
			{
				result.put(key, change.apply(profile.getAnnotations(key)));
			}
		return result;
	}
}
