/*
 * Works out summary figures for the selected region and shows them in an information dialog. run
 * takes the region in ppm for the title only, while statistics works on the region in points,
 * reading the spectrum's intensities, the area of the sum line there and how many compounds have a
 * cluster in the region.
 */
package bratenia.ccma.profiler.tools.operations.stats;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.model.SumLine;
import bratenia.utils.range.Range;
import bratenia.utils.tasks.BackgroundTask;

import java.util.DoubleSummaryStatistics;
import java.util.stream.IntStream;

/**
 * Shows the statistics of the spectrum in the selected region: its points, the least, greatest and mean
 * intensity, its area, the area of the sum line and the compounds with a cluster there.
 */
public final class StatisticsOperation extends BackgroundTask
{
	private final BatchContext host;

	public StatisticsOperation(BatchContext host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		Range region = host.getMetadata().getRange(RangeUnit.PPM);
		// A null ppm region gives an empty title.
		Dialogs.show(host.getWindow(), statistics(host.getMetadata()),
			region == null ? "" : "Statistics of " + region.describe() + " ppm", Dialogs.INFO, false);
	}

	/** @return the statistics of the selected region */
	public static String statistics(Metadata metadata)
	{
		Spectrum spectrum = metadata.getSpectrum();
		Range points = metadata.getRange(RangeUnit.PTS);
		if (spectrum == null || points == null)
			throw new IllegalStateException(ProfilerMessages.nothingSelectedText$);
		double[] data = spectrum.getData();
		// Clamped and rounded as in SumLine.area, so both areas cover the same points; points 10.4
		// to 20.7 give indices 11 to 20, ten points.
		int from = (int) Math.max(0, Math.ceil(points.lower()));
		int to = (int) Math.min(data.length - 1, Math.floor(points.upper()));
		// With no index in range the count and sum are 0 and the average is 0.
		DoubleSummaryStatistics stats = IntStream.rangeClosed(from, to).mapToDouble(i -> data[i]).summaryStatistics();
		// Without a profile the sum line area is 0; otherwise the whole sum line of the active
		// compounds is rendered and only the region's points are summed.
		double sum = metadata.getMetaProfile() == null ? 0
			: new SumLine(SumLine.compute(spectrum, metadata.getMetaProfile(), metadata.getLookup())).area(points).value();
		// The area is the plain sum of the intensities, summed the same way as the sum line's
		// area.
		return String.format("Points: %d%nMinimum: %g%nMaximum: %g%nMean: %g%nArea: %g%nSum line area: %g%nCompounds: %d",
			stats.getCount(), stats.getMin(), stats.getMax(), stats.getAverage(), stats.getSum(), sum,
			metadata.regionCompounds().count());
	}
}
