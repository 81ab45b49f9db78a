package bratenia.ccma.profiler.engine;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.desktop.ProfileHelpers;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A model of a spectrum made of compound lines: the sum of the lines of the compounds added, each rendered on the
 * spectrum's points with its enabled clusters at their placed positions. Compounds can be taken out again by key.
 */
public final class ResidualModel
{
	private final Spectrum spectrum;
	private final boolean atConcentration;
	/**
	 * Insertion order is kept, and a replaced key keeps its first position.
	 */
	private final Map<ClusterKey, double[]> lines = new LinkedHashMap<>();

	/**
	 * @param spectrum the spectrum whose points the lines are rendered on
	 * @param atConcentration true to render each compound at its bound concentration, false at 1 mM
	 */
	public ResidualModel(Spectrum spectrum, boolean atConcentration)
	{
		this.spectrum = spectrum;
		this.atConcentration = atConcentration;
	}

	/** Adds the lines of the compounds, each bound to the spectrum, replacing lines of the same keys. */
	public void add(Collection<AlignmentSettings> compounds)
	{
		for (AlignmentSettings settings : compounds)
		{
			// A compound with concentration 0 or less gets an all-zero line but is still stored,
			// so remove() can take it out later.
			double concentration = atConcentration ? settings.state().getValue() : 1.0;
			double[] line = new double[spectrum.size()];
			for (int c = 0; c < settings.getClusterCount(); c++)
			{
				// Disabled clusters add nothing to the line.
				if (settings.isEnabled(c) && concentration > 0)
				{
					double[] cluster = ProfileHelpers.render(settings, spectrum, c, concentration);
					for (int i = 0; i < line.length; i++)
						line[i] += cluster[i];
				}
			}
			// An existing line of the same key is replaced, not added to.
			lines.put(settings.getKey(), line);
		}
	}

	/** Takes the lines of the compounds out. */
	public void remove(Collection<ClusterKey> keys)
	{
		// Keys without a line are ignored.
		lines.keySet().removeAll(keys);
	}

	/** @return the sum of the lines, one value per point */
	public double[] result()
	{
		// With no lines, the result is all zeros, one per spectrum point.
		double[] sum = new double[spectrum.size()];
		for (double[] line : lines.values())
			for (int i = 0; i < sum.length; i++)
				sum[i] += line[i];
		return sum;
	}
}
