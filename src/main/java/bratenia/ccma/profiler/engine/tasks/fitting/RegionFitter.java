package bratenia.ccma.profiler.engine.tasks.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.analysis.CompoundClusters;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Fits cluster positions over regions of a spectrum with {@link PeakFitter}: given clusters, all clusters of a
 * profile, and the baseline the snapping of some clusters fits against.
 */
public final class RegionFitter
{
	private RegionFitter()
	{
	}

	/**
	 * Fits the clusters, starting from the shifts of the options' reference profile, without changing it.
	 *
	 * @return the fitted shift of each cluster
	 */
	public static Map<AlignmentSpec, ChemicalShift> fit(Set<AlignmentSpec> clusters, Spectrum spectrum,
		PeakFitter.Options options)
	{
		// The snaps land in a copy, so the reference profile is never changed; without a reference
		// they start from a fresh profile.
		MetaProfile scratch = options.reference != null ? new MetaProfile(options.reference) : new MetaProfile();
		// Every compound owning one of the clusters is visited; fitAll skips its clusters not in
		// the set.
		Set<ClusterKey> keys = clusters.stream().map(AlignmentSpec::getClusterKey).collect(Collectors.toSet());
		PeakFitter.fitAll(keys, clusters, spectrum, options, scratch);
		Map<AlignmentSpec, ChemicalShift> shifts = new LinkedHashMap<>();
		for (AlignmentSpec spec : clusters)
			shifts.put(spec, scratch.getShift(spec));
		return shifts;
	}

	/** Fits every cluster of the compounds of the options' working profile that its map holds, storing the shifts in it. */
	public static void fitSpectrum(Spectrum spectrum, PeakFitter.Options options)
	{
		List<ClusterKey> keys = new ArrayList<>();
		Set<AlignmentSpec> clusters = new TreeSet<>();
		for (ClusterKey key : options.working.activeKeys())
		{
			// Only compounds already in the map are fitted; unlike Options.settings nothing is
			// loaded. The working profile must not be null.
			AlignmentSettings settings = options.compounds.get(key);
			if (settings != null)
			{
				keys.add(key);
				clusters.addAll(CompoundClusters.specsOf(settings));
			}
		}
		PeakFitter.fitAll(keys, clusters, spectrum, options, options.working);
	}

	/**
	 * @param clusters the clusters to be snapped
	 * @param compounds the compounds whose lines make the baseline
	 * @return the baseline to snap the clusters against: the lines of the compounds, placed and at the
	 *         concentrations of the profile, without the given clusters
	 */
	public static double[] snapBaseline(Spectrum spectrum, MetaProfile profile, Set<AlignmentSpec> clusters,
		Map<ClusterKey, AlignmentSettings> compounds)
	{
		double[] baseline = new double[spectrum.size()];
		for (AlignmentSettings compound : compounds.values())
		{
			// A copy is placed, so the map's models stay unbound.
			AlignmentSettings placed = new AlignmentSettings(compound);
			placed.apply(spectrum);
			placed.apply(profile);
			double concentration = placed.state().getValue();
			for (AlignmentSpec spec : CompoundClusters.specsOf(placed))
			{
				// Compounds at zero or negative concentration add nothing, and the clusters being
				// snapped are left out so they are not fitted against their own lines.
				if (concentration > 0 && !clusters.contains(spec))
				{
					double[] line = ProfileHelpers.render(placed, spectrum, spec.getIndex(), concentration);
					for (int i = 0; i < baseline.length; i++)
						baseline[i] += line[i];
				}
			}
		}
		return baseline;
	}
}
