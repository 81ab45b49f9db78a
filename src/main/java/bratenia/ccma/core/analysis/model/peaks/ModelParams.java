package bratenia.ccma.core.analysis.model.peaks;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;

/**
 * A compound model on a spectrum: the compound's settings, the spectrum, and an optional baseline taken off
 * the spectrum's data before the model is compared with it.
 */
public final class ModelParams
{
    private final AlignmentSettings settings;
    private final Spectrum spectrum;
    private final double[] baseline;

    /**
     * @param settings the compound, bound to the spectrum
     * @param spectrum the spectrum
     * @param baseline values to take off the data, or null
     * @param clampBaseline true to clamp negative baseline values to zero
     */
    public ModelParams(AlignmentSettings settings, Spectrum spectrum, double[] baseline, boolean clampBaseline)
    {
        this.settings = settings;
        this.spectrum = spectrum;
        // The baseline is copied, so clamping and later changes to the caller's array never affect
        // each other.
        this.baseline = baseline == null ? null : baseline.clone();
        // Clamping turns [-0.2, 0.5] into [0, 0.5].
        if (this.baseline != null && clampBaseline)
            for (int i = 0; i < this.baseline.length; i++)
                this.baseline[i] = Math.max(0, this.baseline[i]);
    }

    public AlignmentSettings getSettings()
    {
        return settings;
    }

    public Spectrum getSpectrum()
    {
        return spectrum;
    }

    /** @return the spectrum's data less the baseline */
    public double[] data()
    {
        // The subtraction works on a copy, so it never writes into the array getData returns.
        double[] data = spectrum.getData().clone();
        // The baseline must be at least as long as the data, or the loop throws
        // ArrayIndexOutOfBoundsException.
        if (baseline != null)
            for (int i = 0; i < data.length; i++)
                data[i] -= baseline[i];
        return data;
    }

    /** @return the factor from a concentration to the height fitted on data divided by the frequency */
    public double getScale()
    {
        // Example: frequency 600 and scale 2 give a factor of 300.
        return spectrum.getFrequency() / spectrum.getScale();
    }
}
