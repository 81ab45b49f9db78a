package bratenia.ccma.core.batch;

import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.actions.BatchContext;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds what the batch operations on the selected region apply to.
 */
public final class BatchTargets
{
	private BatchTargets()
	{
	}

	/** @return the compounds of the main profile with a cluster in the selected region */
	public static List<ClusterKey> find(BatchContext host)
	{
		// The stream is collected at once, so the list reflects the selected region at the time of
		// the call.
		return host.getMetadata().regionCompounds().collect(Collectors.toList());
	}
}
