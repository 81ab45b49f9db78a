package bratenia.ccma.profiler.core.tasks.debug;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.autofit.dialog.AutofitWriteTask;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.TaskFiles;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.tasks.BackgroundTask;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Debugging: writes an overwrite transform file (a metaprofile of transform windows, as the autofit reads
 * them) whose windows lie around the profile's current cluster transforms.
 */
public final class OverwriteTransformTask extends BackgroundTask
{
	/** The ppm the windows reach either side of a transform. */
	static final double MARGIN = 0.005;

	private final BatchContext host;
	private final boolean allClusters;

	/** @param allClusters true for all clusters of the profiled compounds, false for the transformed ones only */
	public OverwriteTransformTask(BatchContext host, boolean allClusters)
	{
		super(false, false);
		this.host = host;
		this.allClusters = allClusters;
	}

	@Override
	public void run()
	{
		super.run();
		Path path = TaskFiles.chooseFile(host, ProfilerMessages.exportTitle$, true, FileChooser.XFT_FILTER);
		if (path == null)
		{
			// Choosing no file cancels the task, and nothing is written.
			setCancelled(true);
			return;
		}
		// The same margin is used on both sides; for example, a transform of 0.02 gives a window
		// from 0.015 to 0.025 ppm.
		AutofitWriteTask.writeConfig(host, path, shifts(host.getMetadata(), allClusters), MARGIN, MARGIN);
	}

	/** @return the current transform of each cluster of the profiled compounds */
	static Map<AlignmentSpec, ArrayList<Double>> shifts(Metadata metadata, boolean allClusters)
	{
		// The TreeMap keeps the clusters sorted, so the same profile always writes them in the
		// same order.
		Map<AlignmentSpec, ArrayList<Double>> result = new TreeMap<>();
		MetaProfile profile = metadata.getMetaProfile();
		// Without a profile the map stays empty.
		for (ClusterKey key : profile == null ? List.<ClusterKey>of() : profile.activeKeys())
		{
			AlignmentSettings settings = metadata.getLookup().getSettings(key);
			if (settings != null && allClusters)
				settings.forEachIndex(i -> result.put(settings.getSpec(i), new ArrayList<>(List.of(0.0))));
			// Clusters with a current transform are always included, even when allClusters is
			// false.
			profile.readingsFor(key).forEach((spec, shift) -> result.put(spec, new ArrayList<>(List.of(shift.getValue()))));
		}
		return result;
	}
}
