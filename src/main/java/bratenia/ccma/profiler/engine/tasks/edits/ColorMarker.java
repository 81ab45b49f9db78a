package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import javafx.scene.paint.Color;

import java.util.Collection;
import java.util.Map;

/**
 * Gives compounds of a profile a colour, or clears it for null (batch edit).
 */
public final class ColorMarker
{
	private ColorMarker()
	{
	}

	/**
	 * Returns the new annotations of the given compounds of the profile; the caller stores them.
	 */
	public static Map<ClusterKey, Annotations> color(MetaProfile profile, Collection<ClusterKey> keys, Color color)
	{
		// Every given key gets an entry, including those whose colour already matches.
		return AnnotationEdits.apply(profile, keys, a -> a.withColor(color));
	}
}
