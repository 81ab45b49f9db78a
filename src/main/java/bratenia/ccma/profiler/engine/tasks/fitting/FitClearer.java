package bratenia.ccma.profiler.engine.tasks.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.analysis.CompoundClusters;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.spec.CompoundRegistry;

import java.util.Collection;

/**
 * Clears the fit of compounds of a profile: their concentration and the shifts of their clusters go back to the
 * defaults.
 */
public final class FitClearer
{
	private FitClearer()
	{
	}

	public static void clearFits(MetaProfile profile, Collection<ClusterKey> keys)
	{
		for (ClusterKey key : keys)
			{
				// Locked concentrations are cleared too; no annotation is checked. Every cluster
				// of the compound's library model gets the zero shift.
				profile.setState(key, Classification.DEFAULT);
				for (AlignmentSpec spec : CompoundClusters.specsOf(CompoundRegistry.getInstance().load(key)))
					{
						profile.setShift(spec, ChemicalShift.ZERO);
					}
			}
	}
}
