package bratenia.ccma.profiler.tools.operations.fit;

import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.SnapToLine;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.range.Range;
import bratenia.utils.tasks.BackgroundTask;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds the compounds with a cluster in a region and snaps them to the sum or subtraction line.
 */
public final class SnapOperations
{
	private SnapOperations()
	{
	}

	/**
	 * Selects the compounds with a cluster in the region (keeping the selection if there are none); call on
	 * the graphics thread.
	 *
	 * @param region the region in ppm
	 * @param subtraction true to snap to the subtraction line, false to the sum line
	 * @return the snapping of the selected compounds
	 */
	public static BackgroundTask create(BatchContext host, Range region, boolean subtraction)
	{
		Metadata metadata = host.getMetadata();
		// Without a meta profile nothing is found, so the current selection is kept rather than
		// cleared.
		List<ClusterKey> found = metadata.getMetaProfile() == null ? List.of()
			: metadata.getMetaProfile().activeKeys().stream().filter(key -> metadata.inRegion(key, region))
				.collect(Collectors.toList());
		// The selection is set before the task is built, so the snapping works on the region's
		// compounds.
		if (!found.isEmpty())
			metadata.setSelectedKeys(found);
		return new BackgroundTask(host, SnapToLine.create(host, subtraction));
	}
}
