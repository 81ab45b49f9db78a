package bratenia.ccma.common.util;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.alignment.AlignmentSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for a compound's clusters.
 */
public final class AlignmentUtils
{
	private AlignmentUtils()
	{
	}

	/** @return the clusters of a library compound, in order */
	public static List<AlignmentSpec> getAlignmentSpecs(AlignmentSettings settings)
	{
		List<AlignmentSpec> specs = new ArrayList<>();
		// One cluster per index from 0 to count - 1, all with the settings' key; no clusters gives
		// an empty list.
		for (int i = 0; i < settings.getClusterCount(); i++)
		{
			specs.add(new AlignmentSpec(settings.getKey(), i));
		}
		return specs;
	}
}
