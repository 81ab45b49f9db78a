/*
 * Collects an autofit ppm window and writes it into the autofit configuration file. run locks the
 * host metadata, opens AutofitDialog and stops if the user cancels or declines to overwrite the
 * chosen file. Otherwise it loads any existing file, or starts from an empty MetaProfile if none
 * exists or it can't be read, then sets the chosen compound's Profile and saves. writeConfig
 * builds a whole new file from per-cluster shift lists and needs no dialog.
 */
package bratenia.ccma.autofit.dialog;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.core.OverwriteChecks;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.BackgroundTask;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.Map;
import java.util.TreeMap;

/**
 * The task which writes out the complete autofit configuration file given a host
 * and the ranges. If the existing file cannot be read, it will be replaced.
 */
public final class AutofitWriteTask extends BackgroundTask
{
	private final BatchContext host;

	//
	// constructor
	//
	public AutofitWriteTask(BatchContext newHost)
	{
		super(false, false);
		Preconditions.checkNotNull(newHost);
		host = newHost;
	}

	//
	// Task Interface
	//

	@SuppressWarnings("null")
	@Override
	public void run()
	{
		super.run();
		// The same class-name key is passed to unlock in the finally block, so the metadata is
		// released on every exit from the try block.
		final String sem = this.getClass().getName();
		host.getMetadata().lock(sem);

		try
		{
			final AutofitDialog dialog = new AutofitDialog(host);
			final BaseDialog<TransformLimits> openedDialog = dialog.open();
			// The result is null after a cancel, because onButtonPressed sets it that way, so the
			// cancel check must come before selection is used.
			final TransformLimits selection = openedDialog.getResult();

			// cancel if user canceled from dialog
			if (openedDialog.isCancelled())
				setCancelled(true);
			// cancel if writing to the chosen file is not confirmed
			else if (!OverwriteChecks.confirmOverwrite(host.getWindow(), selection.getPath()))
				setCancelled(true);

			if (!isCancelled())
			{
				final MetaProfileLoader loader = new MetaProfileLoader();
				MetaProfile metaProfile;
				metaProfile = new MetaProfile();
				// Loading an existing file keeps the entries of other compounds; only the selected
				// compound's entry is replaced.
				if (Files.exists(selection.getPath()))
				{
					metaProfile = loader.load(selection.getPath());
					if (metaProfile == null)
					{
						Log.log("the file cannot be read. it will be replaced.");
						metaProfile = new MetaProfile();
					}

				}

				metaProfile.setValue(selection.getCompound(), new Profile(selection.getLimits().lower(),
					selection.getLimits().upper()));
				if (!loader.save(metaProfile, selection.getPath()))
					Dialogs.show(host.getWindow(), "Error writing Complete Autofit configuration file.", "Write Error",
						Dialogs.ERROR, true);
			}

		}

		finally
		{
			host.getMetadata().unlock(sem);
		}
	}

	static public void writeConfig(BatchContext host, Path path,
		Map<AlignmentSpec, ArrayList<Double>> shiftMap,
		final double minRangeMargin, final double maxRangeMargin)
	{
		// The TreeMap stores the clusters in AlignmentSpec's natural order before they go into the
		// profile.
		final TreeMap<AlignmentSpec, Profile> ranges = new TreeMap<>();
		boolean success = false;

		// generate max/min ranges to write into custom region file
		shiftMap.forEach(
			(cluster, shifts) ->
		{
			// For example, shifts [1.0, 2.5, -0.5] with margins 0.2 and 0.3 give Profile(-0.7,
			// 2.8). An empty list gives a min of +Infinity and a max of -Infinity.
			DoubleSummaryStatistics stats = shifts.stream()
															.mapToDouble(Double::doubleValue)
															.summaryStatistics();
			ranges.put(
				cluster,
				new Profile(
					stats.getMin() - minRangeMargin,
					stats.getMax() + maxRangeMargin));
		});

		// create config file
		final MetaProfile metaProfile = new MetaProfile();
		// Unlike run, this starts from an empty profile, so entries already in the file at path
		// are not kept.
		metaProfile.replaceAll(ranges);

		final MetaProfileLoader loader = new MetaProfileLoader();
		success = loader.save(metaProfile, path);

		// notify upon failure
		if (!success)
			Dialogs.show(host.getWindow(),
				"Error writing Complete Autofit configuration file.",
				"Write Error",
				Dialogs.ERROR,
				true);

	}
}
