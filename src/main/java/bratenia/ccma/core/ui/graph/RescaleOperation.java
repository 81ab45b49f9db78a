package bratenia.ccma.core.ui.graph;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.edit.SelectionEdits;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.model.SumLine;
import bratenia.utils.range.Range;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Rescales the concentrations of the compounds with a cluster in a region, undoably, so that their lines'
 * area in the region equals that of the spectrum less the lines of the other compounds; locked
 * concentrations are kept.
 */
public final class RescaleOperation extends ProfileEdit
{
	/** @param region the region in ppm */
	public RescaleOperation(BatchContext host, Range region)
	{
		super(host, "Rescale", (spectrum, profile) -> rescale(host.getMetadata(), spectrum, profile, region));
	}

	private static void rescale(Metadata metadata, Spectrum spectrum, MetaProfile profile, Range region)
	{
		List<ClusterKey> keys = profile.activeKeys().stream().filter(key -> metadata.inRegion(key, region))
			.collect(Collectors.toList());
		// Without any active compound in the region there is nothing to scale.
		if (keys.isEmpty())
			throw new IllegalStateException(ProfilerMessages.nothingSelectedText$);
		double a = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, region.lower());
		double b = spectrum.convert(RangeUnit.PPM, RangeUnit.PTS, region.upper());
		// min and max keep the lower bound first whichever way ppm runs against points.
		Range points = new Range(Math.min(a, b), Math.max(a, b));
		double[] lines = SumLine.compute(spectrum, profile, metadata.getLookup(), keys);
		// The lines of all other compounds: the full sum less the selected ones.
		double[] others = SumLine.subtract(SumLine.compute(spectrum, profile, metadata.getLookup()), lines);
		// The target is the spectrum's area with the other compounds' lines taken away.
		double target = new SumLine(SumLine.subtract(spectrum.getData(), others)).area(points).value();
		double fitted = new SumLine(lines).area(points).value();
		// The negated test also rejects NaN areas.
		if (!(target > 0 && fitted > 0))
			throw new IllegalStateException("The region holds no signal to rescale to.");
		// All selected compounds get the same factor: target 6 and fitted 4 scale by 1.5.
		keys.forEach(key -> SelectionEdits.scale(profile, key, target / fitted));
	}
}
