package bratenia.ccma.profiler.engine.tasks.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.ui.dialog.progress.Session;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.profiler.engine.ResidualModel;
import bratenia.ccma.spec.CompoundRegistry;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * The linear concentration fit of compounds of a profile: the non-negative least-squares concentrations
 * ({@link LinearFitter}) of their library lines, at the profile's shifts, matching the spectrum less the lines of the
 * profile's other compounds, over the points of the fit regions that their free clusters cover.
 */
public final class ConcentrationSolver
{
	private ConcentrationSolver()
	{
	}

	/**
	 * @param compounds the compounds fitted, each with its clusters free to be fitted
	 * @param regions the fit regions; null for the whole spectrum
	 * @param state stops the fit when cancelled; may be null
	 * @param progress told when the fit is done; may be null
	 * @return the fitted concentrations by compound, marked automatic, locked ones left out; none if cancelled or no
	 *         point is fitted
	 */
	public static Map<ClusterKey, Classification> solve(Spectrum spectrum, MetaProfile profile,
		SortedMap<AlignmentSettings, Set<AlignmentSpec>> compounds, RegionSource regions, Session.State state,
		ProgressMonitor progress)
	{
		Map<ClusterKey, Classification> result = new LinkedHashMap<>();
		// With regions but none included, no point is fitted and an empty map is returned.
		boolean[] region = mask(spectrum, regions);
		boolean[] mask = new boolean[spectrum.size()];
		boolean any = false;
		List<double[]> lines = new ArrayList<>();
		for (Map.Entry<AlignmentSettings, Set<AlignmentSpec>> entry : compounds.entrySet())
		{
			AlignmentSettings settings = entry.getKey();
			settings.apply(spectrum);
			settings.apply(profile);
			for (AlignmentSpec spec : entry.getValue())
			{
				Range points = toPoints(spectrum, settings.getRegion(spec.getIndex(), false));
				for (int i = (int) Math.ceil(points.lower()); i <= (int) Math.floor(points.upper()); i++)
					any |= mask[i] = region[i];
			}
			lines.add(ProfileHelpers.render(settings, spectrum, -1, 1.0));
		}
		// Cancelled before solving, nothing is returned, so nothing is partly applied.
		if (!any || (state != null && state.isCancelled()))
			return result;
		ResidualModel others = new ResidualModel(spectrum, true);
		for (ClusterKey key : profile.activeKeys())
		{
			AlignmentSettings other = CompoundRegistry.getInstance().load(key);
			// Compounds being fitted and those not in the library stay out of the subtracted
			// model.
			if (other != null && compounds.keySet().stream().noneMatch(s -> s.getKey().equals(key)))
			{
				other.apply(spectrum);
				other.apply(profile);
				others.add(List.of(other));
			}
		}
		double[] target = spectrum.getData().clone();
		double[] model = others.result();
		for (int i = 0; i < target.length; i++)
			target[i] -= model[i];
		double[] concentrations = LinearFitter.fit(lines.toArray(new double[0][]), target, mask);
		int j = 0;
		// The sorted map iterates as when the lines were built, so concentrations[j] is this
		// compound's.
		for (AlignmentSettings settings : compounds.keySet())
		{
			double concentration = concentrations[j++];
			// A locked compound still shares the target in the fit; only its result is dropped.
			if (!profile.getAnnotations(settings.getKey()).isLocked())
				result.put(settings.getKey(), Classification.of(concentration, true));
		}
		if (progress != null)
			progress.setProgress(1.0);
		return result;
	}

	/** @return the points of the included regions less the excluded ones; all points without regions */
	static boolean[] mask(Spectrum spectrum, RegionSource regions)
	{
		boolean[] mask = new boolean[spectrum.size()];
		if (regions == null)
		{
			Arrays.fill(mask, true);
			return mask;
		}
		// Exclusions come after inclusions, so they win where both overlap.
		for (Range ppm : regions.getIncludedRanges())
			set(mask, toPoints(spectrum, ppm), true);
		for (Range ppm : regions.getExcludedRanges())
			set(mask, toPoints(spectrum, ppm), false);
		return mask;
	}

	private static void set(boolean[] mask, Range points, boolean value)
	{
		// Only whole points inside count: 3.2 to 7.8 covers points 4 to 7.
		for (int i = (int) Math.ceil(points.lower()); i <= (int) Math.floor(points.upper()); i++)
			mask[i] = value;
	}

	/** @return the ppm range as point positions, clipped to the spectrum */
	private static Range toPoints(Spectrum spectrum, Range ppm)
	{
		double a = spectrum.toPoints(ppm.lower()), b = spectrum.toPoints(ppm.upper());
		// The ends are ordered first, as the upper ppm may map to the lower point.
		return new Range(Math.max(0, Math.min(a, b)), Math.min(spectrum.size() - 1, Math.max(a, b)));
	}
}
