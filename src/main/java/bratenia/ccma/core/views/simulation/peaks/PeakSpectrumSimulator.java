package bratenia.ccma.core.views.simulation.peaks;

import com.google.common.base.Preconditions;

/**
 * Renders a list of Lorentzian peaks as a spectrum, adding each peak's values to the points of the
 * given arrays.
 */
public final class PeakSpectrumSimulator
{
	private final SimulatedPeak[] peaks;

	public PeakSpectrumSimulator(SimulatedPeak[] peaks)
	{
		Preconditions.checkNotNull(peaks);
		// The copy keeps later changes to the caller's array from altering the peaks rendered.
		this.peaks = peaks.clone();
	}

	/**
	 * Adds the peaks to the arrays.
	 *
	 * @param complex true to add the dispersive part to {@code out[1]} as well as the absorptive part to
	 *                {@code out[0]}
	 * @param out the real (and imaginary) points, indexed by point
	 */
	public void render(boolean complex, double[][] out)
	{
		// Values are added, not stored, so the arrays should hold zeros for a plain render; when
		// complex, out[1] needs at least as many points as out[0].
		double[] reals = out[0];
		for (SimulatedPeak peak : peaks)
		{
			for (int i = 0; i < reals.length; i++)
			{
				reals[i] += peak.absorption(i);
				if (complex)
				{
					out[1][i] += peak.dispersion(i);
				}
			}
		}
	}
}
