package bratenia.ccma.profiler.engine.tasks.edits;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Scales the concentrations of compounds of a profile by a factor (batch edit); compounds without a concentration
 * are left out.
 */
public final class ConcentrationScaler
{
	private ConcentrationScaler()
	{
	}

	/**
	 * Returns the scaled concentrations, keeping each one's automatic and locked flags; the caller stores them.
	 */
	public static Map<ClusterKey, Classification> scale(MetaProfile profile, Collection<ClusterKey> keys, double factor)
	{
		Map<ClusterKey, Classification> result = new TreeMap<>();
		for (ClusterKey key : keys)
			{
				Classification state = profile.getState(key);
				// Default and unknown states are left out of the result. Locked values are still
				// scaled and keep their flags; for example, 2.0 with factor 0.5 becomes 1.0.
				if (!state.isDefault() && !state.isUnknown())
					{
						result.put(key, Classification.of(state.getValue() * factor, state.isAutomatic(), state.isLocked()));
					}
			}
		return result;
	}
}
