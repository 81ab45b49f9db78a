package bratenia.ccma.core.data.spectrum;

import bratenia.ccma.core.model.spectra.SpectrumHeader;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.core.model.spectrum.action.Tag;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Csi;
import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.ccma.ph.csi.Kind;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.ph.csi.Solvent;
import bratenia.utils.math.ComplexValue;
import bratenia.utils.range.Range;
import bratenia.utils.ranges.IntRange;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A real 1D NMR spectrum: its FID, the real spectrum made from it (point 0 at the highest ppm, the carrier
 * frequency at point size/2), the acquisition header placing the points on the ppm and Hz axes, the processing
 * actions applied, and the sample's calibration and description (pH, comment, nucleus, solvent).
 */
public class Spectrum
{
    private SpectrumHeader header;
    private ComplexValue[] fid;
    private double[] data;
    private final List<Action> actions;
    private Tag tag;
    private PHValue ph = PHValue.DEFAULT;
    private String comment = "";
    private Kind nucleusType = Kind.H1;
    private Solvent solventType = Solvent.H2O;
    /**
     * By default the indicator is DSS at 0.5 mM.
     */
    private ShapeIndicator shapeIndicator = new ShapeIndicator(CsiRegistry.DSS, Classification.of(0.5));
    private CsiSettings csi;
    /**
     * The negative values below mark an unknown value. setAcquisition maps any negative input to
     * the same marker.
     */
    private long acquisitionDate = -5005L;
    private String pulseSequence = "";
    private int transientCount = -5001;
    private double temperature = -5003.0;

    /** The chemical shape indicator added to the sample: its compound and concentration (mM). */
    public static final class ShapeIndicator
    {
        private final Csi compound;
        private final Classification concentration;

        public ShapeIndicator(Csi compound, Classification concentration)
        {
            this.compound = compound;
            this.concentration = concentration;
        }

        public Csi getCompound()
        {
            return compound;
        }

        public Classification getConcentration()
        {
            return concentration;
        }
    }

    /** A spectrum made from the FID, without phase correction; the centre of the header is the ppm at the carrier. */
    public Spectrum(SpectrumHeader header, ComplexValue[] fid)
    {
        Preconditions.checkNotNull(header);
        // isValid also requires at least two points, so a new spectrum starts out valid on that
        // count.
        Preconditions.checkArgument(fid != null && fid.length >= 2, "an FID of at least two points is needed");
        this.header = header;
        // The array is cloned, so later changes to the caller's array reach neither the FID nor
        // the data made from it.
        this.fid = fid.clone();
        this.data = FidUtils.phaseCorrect(fid);
        this.actions = new ArrayList<>();
    }

    /** A copy with its own data and actions. */
    public Spectrum(Spectrum other)
    {
        // The header, tag, indicator and calibration are shared with the other spectrum, not
        // copied.
        header = other.header;
        // clone copies the array only, so the ComplexValue elements are shared with the other
        // spectrum.
        fid = other.fid.clone();
        data = other.data.clone();
        actions = new ArrayList<>(other.actions);
        tag = other.tag;
        ph = other.ph;
        comment = other.comment;
        nucleusType = other.nucleusType;
        solventType = other.solventType;
        shapeIndicator = other.shapeIndicator;
        csi = other.csi;
        // The markers are negative, so they pass through unchanged; -5005 stays -5005.
        setAcquisition(other.acquisitionDate, other.pulseSequence, other.transientCount, other.temperature);
    }

    public SpectrumHeader getHeader()
    {
        return header;
    }

    public void setHeader(SpectrumHeader header)
    {
        this.header = header;
    }

    public ComplexValue[] getFid()
    {
        return fid;
    }

    public void setFid(ComplexValue[] fid)
    {
        // The array is kept as given, and the data are not remade from it. Call update(false,
        // true) afterwards.
        this.fid = fid;
    }

    /** The real spectrum; callers may change it in place. */
    public double[] getData()
    {
        return data;
    }

    public void setData(double[] data)
    {
        this.data = data;
    }

    /**
     * Brings the data and the FID back in step after one of them was replaced.
     *
     * @param dataChanged whether the data was set
     * @param fidChanged whether the FID was set; when only one of them was, the other is made from it
     */
    public void update(boolean dataChanged, boolean fidChanged)
    {
        // When both or neither were set, nothing is recomputed. The caller must then have set data
        // and FID to match.
        if (dataChanged && !fidChanged)
            fid = FidUtils.fidFromSpectrum(data);
        else if (fidChanged && !dataChanged)
            data = FidUtils.phaseCorrect(fid);
    }

    public void setTag(Tag tag)
    {
        this.tag = tag;
    }

    /** The processing actions applied, in order. */
    public List<Action> getActions()
    {
        return actions;
    }

    /** The number of points. */
    public int size()
    {
        return data.length;
    }

    /** The spectrometer frequency in MHz. */
    public double getFrequency()
    {
        return header.getFrequency();
    }

    /** The sweep width in Hz. */
    public double getSweepWidth()
    {
        return header.getSweepWidth();
    }

    /** The factor from standard intensity units to data units. */
    public double getScale()
    {
        return 1.0;
    }

    /** The Hz between neighbouring points. */
    public double getPointSpacing()
    {
        // For example, a sweep of 12000 Hz over 32768 points gives about 0.366 Hz per point.
        return getSweepWidth() / size();
    }

    /** The ppm width of the whole spectrum. */
    public double getWidthPpm()
    {
        // For example, 12000 Hz at 600 MHz gives 20 ppm.
        return getSweepWidth() / getFrequency();
    }

    /** The ppm of the reference peak, the pivot of first order phasing. */
    public double getPivotPpm()
    {
        return header.getReference();
    }

    /** The indices of all points. */
    public IntRange activeRange()
    {
        return new IntRange(0, size() - 1);
    }

    /** Converts a position on the frequency axis between units. */
    public double convert(RangeUnit from, RangeUnit to, double value)
    {
        // Every unit other than PPM and HZ is treated as points. Point size/2 lies at the header's
        // centre, and the ppm falls as the index grows. size/2 is integer division, so 5 points
        // put the centre at point 2.
        double ppmPerPoint = getWidthPpm() / size();
        // For example, a centre of 4.7 ppm, 20 ppm wide over 32768 points, gives about 0.00061 ppm
        // per point. Point 0 then lies at 4.7 + 16384 × 0.00061 ≈ 14.7 ppm.
        double ppm = from == RangeUnit.PPM ? value
            : from == RangeUnit.HZ ? value / getFrequency() : header.getCenter() + (size() / 2 - value) * ppmPerPoint;
        // HZ here means ppm times the frequency (Hz from 0 ppm), not an offset from the carrier.
        return to == RangeUnit.PPM ? ppm : to == RangeUnit.HZ ? ppm * getFrequency() : size() / 2 + (header.getCenter() - ppm) / ppmPerPoint;
    }

    /** Converts a width on the frequency axis between units. */
    public double span(RangeUnit from, RangeUnit to, double width)
    {
        // Subtracting the converted 0 cancels the centre offset, and abs drops the sign. For
        // example, 1 ppm at 600 MHz spans 600 Hz.
        return Math.abs(convert(from, to, width) - convert(from, to, 0));
    }

    /** The ppm at the given point. */
    public double ppmAt(int point)
    {
        return convert(RangeUnit.PTS, RangeUnit.PPM, point);
    }

    public PHValue getPh()
    {
        return ph;
    }

    public void setPh(PHValue ph)
    {
        this.ph = ph;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public Kind getNucleusType()
    {
        return nucleusType;
    }

    public void setNucleusType(Kind nucleusType)
    {
        this.nucleusType = nucleusType;
    }

    public Solvent getSolventType()
    {
        return solventType;
    }

    public void setSolventType(Solvent solventType)
    {
        this.solventType = solventType;
    }

    public ShapeIndicator getShapeIndicator()
    {
        return shapeIndicator;
    }

    public void setShapeIndicator(ShapeIndicator shapeIndicator)
    {
        this.shapeIndicator = shapeIndicator;
    }

    /**
     * The spectrum's measured line width (Hz), the width at half height of its shape indicator's peak (the highest
     * peak within 0.1 ppm of the indicator's shift), times the spectrometer frequency (MHz), as line broadening's
     * target mode takes it; where no peak is found, the indicator's reference line width ({@link #getLineWidth()}).
     */
    public Classification getReference()
    {
        // shift() is in Hz; dividing by MHz gives ppm. The peak is looked for within 0.1 ppm of
        // it.
        double ppm = shift() / getFrequency();
        List<double[]> peaks = PeakAnalysis.findPeaksInRange(this, new Range(ppm - 0.1, ppm + 0.1), 1, 0.0, true, true);
        // Index 2 of the first peak is taken as a half width in points. Doubling it and
        // multiplying by Hz per point gives the full width in Hz.
        double width = peaks.isEmpty() ? getLineWidth() : 2 * peaks.get(0)[2] * getPointSpacing();
        return Classification.of(width * getFrequency());
    }

    /** The line width (Hz) of the spectrum's peaks: the reference line width of its shape indicator. */
    public double getLineWidth()
    {
        return shapeIndicator.getCompound().getReference().getValue();
    }

    /** The acquisition time in milliseconds since 1970, -5005 if unknown. */
    public long getAcquisitionDate()
    {
        return acquisitionDate;
    }

    public String getPulseSequence()
    {
        return pulseSequence;
    }

    /** The number of scans, -5001 if unknown. */
    public int getTransientCount()
    {
        return transientCount;
    }

    /** The sample temperature in K, -5003 if unknown. */
    public double getTemperature()
    {
        return temperature;
    }

    /** Sets the acquisition details; a negative number or null means unknown. */
    public void setAcquisition(long date, String pulseSequence, int transients, double temperature)
    {
        // Only a negative value counts as unknown. Zero is kept, and so is a NaN temperature,
        // since NaN is not less than 0.
        this.acquisitionDate = date < 0 ? -5005L : date;
        this.pulseSequence = pulseSequence == null ? "" : pulseSequence;
        this.transientCount = transients < 0 ? -5001 : transients;
        this.temperature = temperature < 0 ? -5003.0 : temperature;
    }

    /**
     * The line shape calibration found with the chemical shape indicator: the indicator's line width (Hz), the
     * factor kept inversely proportional to it, the offset (Hz) of the indicator's peak, and whether it was found
     * automatically.
     */
    public record CsiSettings(double value, double factor, double offset, boolean automatic)
    {
        public CsiSettings withValue(double newValue)
        {
            return new CsiSettings(newValue, factor, offset, automatic);
        }

        public CsiSettings withFactor(double newFactor)
        {
            return new CsiSettings(value, newFactor, offset, automatic);
        }

        public CsiSettings withOffset(double newOffset)
        {
            return new CsiSettings(value, factor, newOffset, automatic);
        }

        public CsiSettings withAutomatic(boolean newAutomatic)
        {
            return new CsiSettings(value, factor, offset, newAutomatic);
        }
    }

    /** The line shape calibration; by default the indicator's reference line width, factor 1 and no offset. */
    public CsiSettings csi()
    {
        // The default is built on each call and never stored, so setCsi(null) brings it back. It
        // follows any later change of indicator.
        return csi != null ? csi : new CsiSettings(getLineWidth(), 1.0, 0.0, false);
    }

    public void setCsi(CsiSettings csi)
    {
        this.csi = csi;
    }

    /** The ratio of the calibrated line width to the indicator's reference line width. */
    public double widthScale()
    {
        // With the default calibration this is 1. A reference line width of 0 makes it infinite or
        // NaN.
        return csi().value() / getLineWidth();
    }

    /** The position (Hz) of the shape indicator's peak at the sample's pH, moved by the calibration's offset. */
    public double shift()
    {
        // evaluatePh's result is taken as ppm. Multiplying by MHz gives Hz, and the offset is
        // added in Hz.
        return shapeIndicator.getCompound().evaluatePh(ph) * getFrequency() + csi().offset();
    }

    /** The Hz per ppm. */
    public double phaseScale()
    {
        return getFrequency();
    }

    /** The Hz between neighbouring points ({@link #getPointSpacing()}). */
    public double hzPerPoint()
    {
        return getPointSpacing();
    }

    /** The receiver gain the data are divided by; .cnx files record none, so 1. */
    public double gain()
    {
        return 1.0;
    }

    /** {@link #getScale()} */
    public double scale()
    {
        return getScale();
    }

    /** {@link #getData()} */
    public double[] data()
    {
        return data;
    }

    /** {@link #getPh()} */
    public PHValue ph()
    {
        return ph;
    }

    /** {@link #update(boolean, boolean)} */
    public void setFlags(boolean dataChanged, boolean fidChanged)
    {
        update(dataChanged, fidChanged);
    }

    /** @return true if the spectrum has data and a usable frequency axis */
    public boolean isValid()
    {
        // convert and getPointSpacing divide by these values, so a zero, negative or infinite
        // frequency or sweep width leaves the axis unusable.
        return data != null && data.length >= 2 && getFrequency() > 0 && getSweepWidth() > 0
            && Double.isFinite(getFrequency()) && Double.isFinite(getSweepWidth());
    }

    /** @return the reference compound sets suiting the spectrum: its frequency, MHz rounded */
    public Set<Integer> keys()
    {
        // For example, 600.13 MHz gives the key 600.
        return Set.of((int) Math.round(getFrequency()));
    }

    /** The ppm at a point position. */
    public double toPpm(double points)
    {
        return convert(RangeUnit.PTS, RangeUnit.PPM, points);
    }

    /** The point position of a ppm. */
    public double toPoints(double ppm)
    {
        return convert(RangeUnit.PPM, RangeUnit.PTS, ppm);
    }
}
