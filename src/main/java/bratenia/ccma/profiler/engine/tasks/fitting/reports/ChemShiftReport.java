package bratenia.ccma.profiler.engine.tasks.fitting.reports;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.profiler.actions.BatchContext;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the chemical shift statistics of a batch as CSV: per cluster the number of files, mean, standard
 * deviation, lowest and highest shift, and the transform window proposed from them widened by the extra margins.
 */
public final class ChemShiftReport
{
	private ChemShiftReport()
	{
	}

	/**
	 * @param target the CSV file
	 * @param shifts the shifts (ppm) found for each cluster, one per file and profile
	 * @param extraLow margin (ppm) below the lowest shift of the proposed window
	 * @param extraHigh margin (ppm) above the highest shift of the proposed window
	 */
	public static void write(BatchContext context, Path target, Map<AlignmentSpec, ? extends List<Double>> shifts,
		double extraLow, double extraHigh)
	{
		try (Writer out = Files.newBufferedWriter(target, StandardCharsets.UTF_8))
			{
				out.write("Compound,Cluster,Count,Mean (ppm),SD (ppm),Min (ppm),Max (ppm),Window low (ppm),Window high (ppm)\n");
				// Sorted by the clusters' natural order for a stable row order.
				for (Map.Entry<AlignmentSpec, ? extends List<Double>> e : new TreeMap<>(shifts).entrySet())
					{
						List<Double> values = e.getValue();
						double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN);
						// Sample standard deviation (n - 1), so a single value gives 0. Example:
						// 1.0 and 1.2 ppm give mean 1.1, SD 0.14142. An empty list gives count 0,
						// SD 0 and NaN mean, min and max.
						double sd = Math.sqrt(values.stream().mapToDouble(v -> (v - mean) * (v - mean)).sum()
							/ Math.max(1, values.size() - 1));
						double min = values.stream().mapToDouble(Double::doubleValue).min().orElse(Double.NaN);
						double max = values.stream().mapToDouble(Double::doubleValue).max().orElse(Double.NaN);
						// Locale.ROOT keeps the decimal point, so commas only separate fields;
						// quotes in names are doubled and clusters are numbered from 1.
						out.write(String.format(Locale.ROOT, "\"%s\",%d,%d,%.5f,%.5f,%.5f,%.5f,%.5f,%.5f%n",
							e.getKey().getClusterKey().getName().replace("\"", "\"\""), e.getKey().getIndex() + 1, values.size(),
							mean, sd, min, max, min - extraLow, max + extraHigh));
					}
			}
		catch (IOException e)
			{
				// The error is shown, not rethrown; a partly written file may remain.
				Dialogs.show(context.getWindow(), "The statistics could not be written to " + target + ": " + e.getMessage(),
					"Chemical shift statistics", Dialogs.ERROR, true);
			}
	}
}
