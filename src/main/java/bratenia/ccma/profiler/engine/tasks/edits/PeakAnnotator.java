package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.Collection;
import java.util.Map;

/**
 * Sets or clears the peak-annotation mark of compounds of a profile (batch edit).
 */
public final class PeakAnnotator
{
	private PeakAnnotator()
	{
	}

	/**
	 * Returns the new annotations of the given compounds of the profile; the caller stores them.
	 */
	public static Map<ClusterKey, Annotations> annotate(MetaProfile profile, Collection<ClusterKey> keys, boolean annotated)
	{
		// Every given key gets an entry, including those already marked as requested.
		return AnnotationEdits.apply(profile, keys, a -> a.withPeakAnnotated(annotated));
	}
}
