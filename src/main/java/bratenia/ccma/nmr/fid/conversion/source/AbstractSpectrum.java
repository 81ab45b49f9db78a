package bratenia.ccma.nmr.fid.conversion.source;

import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.ccma.autophase.Autophaser;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.nmr.fid.conversion.ConversionSettings;
import bratenia.ccma.nmr.fidimport.VarianFidPrefs;
import bratenia.ccma.ph.csi.Kind;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.math.VectorMath;

import java.io.IOException;
import java.util.List;

/**
 * A spectrum file read by one of the importers: its acquisition parameters and FID, made into a
 * {@link Spectrum} by {@link #toSpectrum()}.
 */
public abstract class AbstractSpectrum
{
    protected static final String DEFAULT_PULSE_SEQUENCE = "";

    /** The ppm at the carrier when the file gives no reference: water, as in aqueous 1H spectra. */
    private static final double DEFAULT_CENTER_PPM = 4.7;

    /** The sweep width in Hz, not positive when unknown. */
    public abstract double getSpectralWidth();

    /** The spectrometer frequency in MHz, not positive when unknown. */
    public abstract double getMagnetFrequency();

    /** Milliseconds since the epoch, negative when unknown. */
    public abstract long getAcquisitionDate();

    public abstract String getPulseProgram();

    public abstract int getScanCount();

    /** In kelvin, negative when unknown. */
    public abstract double getTemperature();

    /** The relaxation delay in seconds. */
    public abstract double getRelaxationDelay();

    public abstract Kind getObservedNucleus();

    public abstract String getTitle();

    /** The frequency of the first (leftmost) point above 0 ppm as a fraction of the sweep width; Double.MAX_VALUE when unknown. */
    public abstract double getReferenceRatio();

    /** The FID, or null when the file holds no usable data. */
    public abstract ComplexValue[] getFidPoints();

    /** Whether the data are a raw FID rather than a processed spectrum. */
    public abstract boolean isRawDataSource();

    /** The processing actions recorded in the file. */
    public abstract List<Action> getProcessingActions();

    /** @throws IOException when the file lacks the FID, the frequency or the sweep width */
    public Spectrum toSpectrum() throws IOException
    {
        // A factor of 1 leaves the FID at its own length, apart from rounding up to a power of
        // two.
        return toSpectrum(1);
    }

    /**
     * Makes the spectrum of a Varian file with the stored Varian import settings ({@link VarianFidPrefs}): its FID zero
     * filled to the set multiple of its points and broadened by the set line broadening (Hz), then auto-phased if set.
     */
    protected Spectrum toVarianSpectrum() throws IOException
    {
        final ConversionSettings settings = VarianFidPrefs.getInstance().readSettings();
        final Spectrum spectrum = toSpectrum(settings.getZeroFill());
        FidUtils.applyApodization(spectrum.getFid(), spectrum.getSweepWidth(), settings.getLineBroadening());
        spectrum.update(false, true);
        // phase is null when auto-phasing is off or the autophaser returns null; the spectrum is
        // then returned unphased.
        final Phase phase = settings.isAutoPhasing() ? Autophaser.autophase(spectrum, false, settings.isPhasingZeroOnly()) : null;
        if (phase != null)
        {
            // Scratch arrays sized to the spectrum. Only phased is kept, as the new data.
            final double[] reals = new double[spectrum.size()];
            final double[] imags = new double[spectrum.size()];
            final double[] phased = new double[spectrum.size()];
            FidUtils.fillFromFid(spectrum.getFid(), false, reals, imags);
            FidUtils.applyPhaseCorrection(phase, reals, imags, phased);
            spectrum.setData(phased);
            spectrum.update(true, false);
        }
        return spectrum;
    }

    // The FID zero filled to the given multiple of its points
    private Spectrum toSpectrum(int zeroFill) throws IOException
    {
        ComplexValue[] fid = getFidPoints();
        double sw = getSpectralWidth(), sf = getMagnetFrequency(), ratio = getReferenceRatio();
        // At least two points are required. A one-point FID fails like a missing one.
        if (fid == null || fid.length < 2)
            throw new IOException("the file holds no FID or spectrum");
        // !(x > 0) also rejects NaN, which x <= 0 would let through.
        if (!(sw > 0) || !(sf > 0))
            throw new IOException("the file lacks the spectrometer frequency or the sweep width");
        // Example: 3000 points with zeroFill 2 become 6000 here, then 8192 in the next step.
        if (zeroFill > 1)
            fid = FidUtils.padFid(fid, fid.length * zeroFill);
        // From here on the FID length is always a power of two.
        if (!VectorMath.isPowerOfTwo(fid.length))
            fid = FidUtils.padFid(fid, VectorMath.nextPowerOfTwo(fid.length));
        // Example: ratio 0.75, sw 6000 Hz and sf 600 MHz give (0.75 - 0.5) * 6000 / 600 = 2.5 ppm.
        double center = ratio == Double.MAX_VALUE ? DEFAULT_CENTER_PPM : (ratio - 0.5) * sw / sf;
        // fid.length / sw is the padded FID's duration in seconds: 8192 points at 6000 Hz give
        // about 1.365 s.
        Spectrum spectrum = new Spectrum(new SpectrumHeader(sf, sw, fid.length / sw, fid.length, center, 0.0), fid);
        spectrum.setNucleusType(getObservedNucleus());
        // A null title becomes an empty comment.
        spectrum.setComment(getTitle() == null ? "" : getTitle());
        spectrum.setAcquisition(getAcquisitionDate(), getPulseProgram(), getScanCount(), getTemperature());
        spectrum.getActions().addAll(getProcessingActions());
        return spectrum;
    }
}
