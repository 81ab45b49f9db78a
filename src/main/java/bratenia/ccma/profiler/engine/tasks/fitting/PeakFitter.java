package bratenia.ccma.profiler.engine.tasks.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.ui.dialog.progress.Session;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.snap.Snapper;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Fits the positions of compounds' clusters to a spectrum: each compound's clusters are snapped ({@link Snapper})
 * to the spectrum, less a baseline when one is given, and their shifts stored in a profile.
 */
public final class PeakFitter
{
	/** What a fit works with. */
	public static class Options
	{
		final ProgressMonitor progress;
		final Session.State state;
		final Map<ClusterKey, AlignmentSettings> compounds;
		final Range region;
		final double[] baseline;
		final MetaProfile working;
		final MetaProfile reference;

		/**
		 * @param progress told of the fit's progress; may be null
		 * @param state stops the fit when cancelled; may be null
		 * @param compounds the library models of the compounds by key; those missing are loaded into it
		 * @param region only clusters reaching into this ppm range are fitted; null for all
		 * @param baseline values taken from the spectrum before fitting, e.g. the other compounds' lines; may be null
		 * @param working the profile whose compounds a whole-spectrum fit fits; may be null
		 * @param reference the profile holding the shifts a fit starts from; may be null
		 */
		public Options(ProgressMonitor progress, Session.State state, Map<ClusterKey, AlignmentSettings> compounds,
			Range region, double[] baseline, MetaProfile working, MetaProfile reference)
		{
			this.progress = progress;
			this.state = state;
			this.compounds = compounds;
			this.region = region;
			this.baseline = baseline;
			this.working = working;
			this.reference = reference;
		}

		boolean isCancelled()
		{
			return state != null && state.isCancelled();
		}

		/** @return the library model of the compound, loaded into the map if missing; null if not in the library */
		AlignmentSettings settings(ClusterKey key)
		{
			AlignmentSettings settings = compounds.get(key);
			// The loaded model is put into the caller's map, so later calls and the caller share
			// that instance and its bindings.
			if (settings == null && (settings = CompoundRegistry.getInstance().load(key)) != null)
				compounds.put(key, settings);
			return settings;
		}
	}

	private PeakFitter()
	{
	}

	/**
	 * Snaps the given clusters of the given compounds and stores their shifts in the target profile.
	 *
	 * @param clusters the clusters to fit; those of other compounds are skipped
	 */
	public static void fitAll(Collection<ClusterKey> keys, Collection<AlignmentSpec> clusters, Spectrum spectrum,
		Options options, MetaProfile target)
	{
		// The spectrum is used as is without a baseline; a baseline must hold at least as many
		// values as the spectrum.
		Spectrum fitted = spectrum;
		if (options.baseline != null)
		{
			fitted = new Spectrum(spectrum);
			for (int i = 0; i < fitted.size(); i++)
				fitted.getData()[i] -= options.baseline[i];
		}
		int done = 0;
		for (ClusterKey key : keys)
		{
			// Once cancelled, every remaining compound is skipped, including its progress update.
			AlignmentSettings settings = options.isCancelled() ? null : options.settings(key);
			if (settings == null)
				continue;
			// Bound to the unreduced spectrum; only the snap below sees the spectrum less the
			// baseline.
			settings.apply(spectrum);
			settings.apply(target);
			List<AlignmentSpec> own = new ArrayList<>();
			for (AlignmentSpec spec : clusters)
				if (spec.getClusterKey().equals(key) && !settings.isExcluded(spec) && (options.region == null
					|| settings.getRegion(spec.getIndex(), true).overlaps(options.region)))
					own.add(spec);
			if (!own.isEmpty())
			{
				new Snapper(fitted, target, settings, own).runConvolution();
				// Applied again after the snap so the settings read back the target profile as the
				// snap left it.
				settings.apply(target);
			}
			// Progress counts compounds done out of all keys, skipped ones included in the total.
			if (options.progress != null)
				options.progress.setProgress(++done / (double) keys.size());
		}
	}
}
