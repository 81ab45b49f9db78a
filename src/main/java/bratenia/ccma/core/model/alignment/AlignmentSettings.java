package bratenia.ccma.core.model.alignment;

import bratenia.ccma.core.io.oddjob.beans.ClusterData;
import bratenia.ccma.core.io.oddjob.beans.CompoundData;
import bratenia.ccma.core.io.oddjob.beans.PeakData;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.ClusterUtils;
import bratenia.ccma.core.analysis.model.peaks.Peak;
import bratenia.ccma.core.analysis.model.peaks.ModelParams;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.PeakMath;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.ph.csi.Csi;
import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.spec.ChannelRule;
import bratenia.utils.expression.Expression;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * The model of a library compound: its header and its clusters, each with the window its transform may
 * move it within and its peaks (centre in ppm, amplitude, width).
 * <p>
 * A copy can be bound to a spectrum, a concentration and the cluster shifts of a profile: its positions are
 * then the library centres moved by the spectrum's pH (for compounds whose shifts follow a pH indicator's
 * formula; library centres hold at pH 7) and by the cluster shifts, and its intensities are the amplitudes
 * times the concentration.
 */
public class AlignmentSettings extends ChannelRule
{
	private final CompoundData data;

	public AlignmentSettings(CompoundData data)
	{
		// The header goes to ChannelRule, while the clusters and peaks are read from data here.
		super(data);
		this.data = data;
	}

	/** The pH at which the library centres are given. */
	private static final double LIBRARY_PH = 7.0;

	private Spectrum spectrum;
	private Classification classification = Classification.DEFAULT;
	private ChemicalShift[] shifts;
	private Expression[][] bounds;
	/**
	 * -1 means no cluster is held out.
	 */
	private int active = -1;

	/**
	 * The copy shares data, the spectrum and the concentration. It gets its own shift array and
	 * bound arrays, so setShift or setLowerBound on one does not change the other. The Expression
	 * objects themselves are shared.
	 */
	public AlignmentSettings(AlignmentSettings other)
	{
		this(other.data);
		spectrum = other.spectrum;
		classification = other.classification;
		// other.shifts() fills other's own array if it had none, and then hands over a copy.
		shifts = other.shifts();
		bounds = other.bounds == null ? null : new Expression[][] {other.bounds[0].clone(), other.bounds[1].clone()};
	}

	/**
	 * This creates the all-zero array on first use and always returns a copy. Callers that assign
	 * the result to shifts thereby replace the field with a fresh array.
	 */
	private ChemicalShift[] shifts()
	{
		if (shifts == null)
		{
			shifts = new ChemicalShift[getClusterCount()];
			Arrays.fill(shifts, ChemicalShift.ZERO);
		}
		return shifts.clone();
	}

	/** Binds the spectrum whose pH and points the positions refer to. */
	public void setSpectrum(Spectrum spectrum)
	{
		this.spectrum = spectrum;
	}

	/** Takes the concentration and cluster shifts of this compound from the profile; {@code null} clears them. */
	public void setProfile(MetaProfile profile)
	{
		// shifts() sizes the array to the cluster count before it is filled.
		shifts = shifts();
		for (int i = 0; i < shifts.length; i++)
			shifts[i] = profile == null ? ChemicalShift.ZERO : profile.getShift(getSpec(i));
		// A null profile resets the concentration to the default, as well as zeroing the shifts.
		classification = profile == null ? Classification.DEFAULT : profile.getState(getKey());
	}

	public void setClassification(Classification classification)
	{
		this.classification = classification;
	}

	public AlignmentSpec getSpec(int cluster)
	{
		return new AlignmentSpec(getKey(), cluster);
	}

	public void forEachIndex(IntConsumer op)
	{
		for (int i = 0; i < getClusterCount(); i++)
			op.accept(i);
	}

	/** @return true if the cluster is not one of this compound's */
	public boolean isExcluded(AlignmentSpec spec)
	{
		// This is also true for this compound's disabled clusters and for the active one, not only
		// for another compound's.
		return !spec.getClusterKey().equals(getKey()) || !isEnabled(spec.getIndex());
	}

	public ChemicalShift getShift(int cluster)
	{
		// Nothing is allocated while no shift is set; every cluster then reads as zero.
		return shifts == null ? ChemicalShift.ZERO : shifts[cluster];
	}

	public void setShift(int cluster, ChemicalShift shift)
	{
		shifts = shifts();
		shifts[cluster] = shift;
	}

	public double getShiftValue(int cluster)
	{
		return getShift(cluster).getValue();
	}

	/** @return true if the cluster's transform window allows no movement */
	public boolean isFixed(int cluster)
	{
		return getTransformWindow(cluster).isEmpty();
	}

	/** @return true if the cluster's shift is locked */
	public boolean isLocked(int cluster)
	{
		return getShift(cluster).isLocked();
	}

	/** @return the format version of the library compound */
	public int getVersion()
	{
		return 3;
	}

	/** @return the pH indicator whose formula moves this compound's peaks, or null if they do not follow pH */
	public Csi getPhIndicator()
	{
		// The compound is matched by name, ignoring case, against four indicators. Any other
		// compound does not follow pH.
		for (Csi csi : List.of(CsiRegistry.TSP, CsiRegistry.FORMATE, CsiRegistry.FUMARATE, CsiRegistry.MALEATE))
			if (csi.getName().equalsIgnoreCase(getName()))
				return csi;
		return null;
	}

	/** @return the ppm by which the given pH moves the library centres */
	public double phOffset(double ph)
	{
		Csi csi = getPhIndicator();
		// The offset is f(pH) − f(7), so at pH 7 it is 0 and the library centres stand. Compounds
		// without an indicator always get 0.
		return csi == null ? 0 : csi.evaluatePh(new PHValue(ph)) - csi.evaluatePh(new PHValue(LIBRARY_PH));
	}

	/** @return the centre (ppm) of a peak at the bound spectrum's pH, moved by its cluster's shift */
	public double getPeakPosition(int cluster, int peak)
	{
		// The position is centre + pH offset + cluster shift, for example 2.00 + 0.03 − 0.01 =
		// 2.02 ppm. Without a bound spectrum the pH term is 0.
		return getPeakCenter(cluster, peak) + (spectrum == null ? 0 : phOffset(spectrum.getPh().getValue()))
			+ getShiftValue(cluster);
	}

	/** @return a peak's amplitude times the bound concentration */
	public double getPeakIntensity(int cluster, int peak)
	{
		// For example, amplitude 0.5 at a concentration of 2 gives 1.0.
		return getPeakAmplitude(cluster, peak) * classification.getValue();
	}

	/** @return the amplitude-weighted centre (ppm) of the cluster's peaks, as placed */
	public double getPosition(int cluster)
	{
		double sum = 0, weight = 0;
		for (int p = 0; p < getPeakCount(cluster); p++)
		{
			sum += getPeakAmplitude(cluster, p) * getPeakPosition(cluster, p);
			weight += getPeakAmplitude(cluster, p);
		}
		// For example, peaks at 2.0 and 2.2 ppm with amplitudes 1 and 3 give (2.0 + 6.6) / 4 =
		// 2.15. A cluster whose total amplitude is not positive gives NaN.
		return weight > 0 ? sum / weight : Double.NaN;
	}

	/** @return the cluster's centre in ppm, as placed ({@link #getPosition(int)}) */
	public double getValueAt(int cluster)
	{
		return getPosition(cluster);
	}

	/** @return the compound's name, as the batch wizards show it */
	public String getSourceName()
	{
		return getName();
	}

	/** @return the ppm range the cluster's centre may be moved within: its unshifted centre plus the window */
	public Range getTransformWindow(int cluster)
	{
		// Taking the shift off gives the centre before shifting, so the window does not move with
		// the shift. A cluster without peaks gives NaN here.
		double base = getPosition(cluster) - getShiftValue(cluster);
		try
		{
			// Until a bound is set, the window is the library offsets around the base: base 2.15
			// with bounds −0.02 and 0.03 gives 2.13 to 2.18. Once a bound is set, the bounds are
			// absolute ppm.
			return bounds == null ? new Range(base + getLowerTransformBound(cluster), base + getUpperTransformBound(cluster))
				: new Range(bounds[0][cluster].evaluate(), bounds[1][cluster].evaluate());
		}
		catch (bratenia.utils.expression.ExpressionException e)
		{
			// An expression that cannot be evaluated becomes an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	/** Limits the cluster's centre to at least the given ppm. */
	public void setLowerBound(int cluster, Expression ppm)
	{
		// Setting the first bound freezes every cluster's current window as constants. From then
		// on, the windows no longer follow changes of pH or spectrum.
		bounds();
		bounds[0][cluster] = ppm;
	}

	/** Limits the cluster's centre to at most the given ppm. */
	public void setUpperBound(int cluster, Expression ppm)
	{
		bounds();
		bounds[1][cluster] = ppm;
	}

	private Expression[][] bounds()
	{
		if (bounds == null)
		{
			// made is assigned to bounds only after the loop, because getTransformWindow reads
			// bounds and must still find it null here.
			Expression[][] made = new Expression[2][getClusterCount()];
			for (int i = 0; i < getClusterCount(); i++)
			{
				Range window = getTransformWindow(i);
				made[0][i] = Expression.constant(window.lower());
				made[1][i] = Expression.constant(window.upper());
			}
			bounds = made;
		}
		return bounds;
	}

	/**
	 * @param cluster a cluster
	 * @param withWindow true to widen the region by the cluster's transform window
	 * @return the ppm region covered by the cluster's peaks (three line widths around each), as placed
	 */
	public Range getRegion(int cluster, boolean withWindow)
	{
		Range region = null;
		// Widths are in Hz, and one over the frequency in MHz gives ppm per Hz: 1 Hz at 600 MHz is
		// about 0.00167 ppm. Without a bound spectrum, the library's magnet frequency is used.
		double ppmPerHz = spectrum == null ? 1.0 / getMagnetFrequencyMHz() : 1.0 / spectrum.getFrequency();
		for (int p = 0; p < getPeakCount(cluster); p++)
		{
			// For example, a width of 1.2 Hz at 600 MHz gives 3 × 1.2 / 600 = 0.006 ppm on each
			// side.
			double half = 3 * getPeakWidth(cluster, p) * ppmPerHz;
			Range r = new Range(getPeakPosition(cluster, p) - half, getPeakPosition(cluster, p) + half);
			region = region == null ? r : region.union(r);
		}
		// A cluster with no peaks covers nothing, with or without its window.
		if (region == null)
			return Range.EMPTY;
		if (!withWindow)
			return region;
		Range window = getTransformWindow(cluster);
		double center = getPosition(cluster);
		// The region grows by how far the window reaches past the centre on each side. The
		// clamping keeps the lower amount at or below 0 and the upper at or above 0: centre 2.15
		// with window 2.13 to 2.18 gives −0.02 and +0.03.
		return region.widen(Math.min(0, window.lower() - center), Math.max(0, window.upper() - center));
	}

	/** @return the model of this compound on its bound spectrum */
	public ModelParams getOptions()
	{
		return new ModelParams(this, spectrum, null, false);
	}

	/** Binds the spectrum of the given model. */
	public void setOptions(ModelParams options)
	{
		spectrum = options.getSpectrum();
	}

	/** Calls the operation with the index of each peak of the cluster. */
	public void forEachSample(int cluster, IntConsumer op)
	{
		for (int p = 0; p < getPeakCount(cluster); p++)
			op.accept(p);
	}

	/** @return the peak's relative intensity within its cluster */
	public double getSampleWeight(int cluster, int peak)
	{
		return getPeakAmplitude(cluster, peak);
	}

	/**
	 * @return the peak's line width formula: one plus its width (points) beyond the spectrum's line width, in
	 *         the variables pphz and ppsw; library peaks are as wide as the spectrum's line
	 */
	public Expression expressionFor(int cluster, int peak)
	{
		return Expression.constant(1.0);
	}

	public long getLastSaveDateMs()
	{
		return data.getLastSaveDateMs();
	}

	/** @return the concentration (mM) the compound's reference spectrum was calibrated at */
	public double getCalibrationConc()
	{
		return data.getCalibrationConcMM();
	}

	public double getLowerTransformBound(int cluster)
	{
		return cluster(cluster).getLowerTransformBoundPpm();
	}

	public double getUpperTransformBound(int cluster)
	{
		return cluster(cluster).getUpperTransformBoundPpm();
	}

	/** @return the number of peaks of all clusters */
	public int getPeakCount()
	{
		int count = 0;
		for (int i = 0; i < getClusterCount(); i++)
			count += getPeakCount(i);
		return count;
	}

	public int getPeakCount(int cluster)
	{
		return cluster(cluster).getPeaks().size();
	}

	public double getPeakCenter(int cluster, int peak)
	{
		return peak(cluster, peak).getCenterPpm();
	}

	public double getPeakAmplitude(int cluster, int peak)
	{
		return peak(cluster, peak).getAmplitudeSi();
	}

	public double getPeakWidth(int cluster, int peak)
	{
		return peak(cluster, peak).getWidthSw();
	}

	//  the names the batch jobs use

	/** {@link #setSpectrum(Spectrum)} */
	public void apply(Spectrum spectrum)
	{
		setSpectrum(spectrum);
	}

	/** {@link #setProfile(MetaProfile)} */
	public void apply(MetaProfile profile)
	{
		setProfile(profile);
	}

	/** {@link #getKey()} */
	public ClusterKey key()
	{
		return getKey();
	}

	/** {@link #getName()} */
	public String name()
	{
		return getName();
	}

	/** @return the bound concentration */
	public Classification state()
	{
		return classification;
	}

	/** @return the bound concentration (mM), the one the reference cluster's fitted area stands for */
	public double getRatio()
	{
		return classification.getValue();
	}

	/** @return the key the compounds are listed in order of: name, then key */
	public String sortKey()
	{
		return getName() + " " + getKey();
	}

	/** {@link #getPosition(int)} */
	public double valueAt(int cluster)
	{
		return getPosition(cluster);
	}

	/** {@link #getSpec(int)} */
	public AlignmentSpec specAt(int cluster)
	{
		return getSpec(cluster);
	}

	/** {@link #getClusterCount()} */
	public int peakCount()
	{
		return getClusterCount();
	}

	/** {@link #forEachIndex(IntConsumer)} */
	public void forEachCluster(IntConsumer op)
	{
		forEachIndex(op);
	}

	/** {@link #forEachSample(int, IntConsumer)} */
	public void forEachPeak(int cluster, IntConsumer op)
	{
		forEachSample(cluster, op);
	}

	/** {@link #getPeakPosition(int, int)} */
	public double centerOf(int cluster, int peak)
	{
		return getPeakPosition(cluster, peak);
	}

	/** {@link #getPeakWidth(int, int)} (Hz) */
	public double widthOf(int cluster, int peak)
	{
		return getPeakWidth(cluster, peak);
	}

	/** {@link #getShiftValue(int)} */
	public double transformPpm(int cluster)
	{
		return getShiftValue(cluster);
	}

	/** {@link #getRegion(int, boolean)} */
	public Range rangeOf(int cluster, boolean withWindow)
	{
		return getRegion(cluster, withWindow);
	}

	/** @return true if the cluster is this compound's and its shift is locked (set by hand) */
	public boolean isFitted(AlignmentSpec spec)
	{
		return !isExcluded(spec) && isLocked(spec.getIndex());
	}

	/** Sets the cluster being fitted on its own: the compound's model leaves it out ({@link #isEnabled(int)}). */
	public void setActive(int cluster)
	{
		active = cluster;
	}

	@Override
	public boolean isEnabled(int cluster)
	{
		// The active cluster reads as disabled, so isExcluded, and fit with it, leave that cluster
		// out while it is fitted on its own.
		return super.isEnabled(cluster) && cluster != active;
	}

	/**
	 * @return the formula of a peak's centre (ppm) in the pH ("ph"): its library centre moved as its pH
	 *         indicator's peak moves from pH 7; a constant for compounds that do not follow pH
	 */
	public Expression expressionAt(int cluster, int peak)
	{
		Csi csi = getPhIndicator();
		double center = getPeakCenter(cluster, peak);
		// At pH 7 the indicator formula and the subtracted constant cancel, which leaves the
		// library centre. This matches what phOffset gives.
		return csi == null ? Expression.constant(center) : Expression.parse(center + " + (" + csi.getPhExpression()
			+ ") - (" + csi.evaluatePh(new PHValue(LIBRARY_PH)) + ")");
	}

	/**
	 * Fits the peaks of the given clusters, as placed, to the spectrum: each cluster over its region within the range.
	 *
	 * @param ppm the range the fits are limited to
	 * @return one Lorentzian holding the fitted peaks' total area (heights in data units, widths in points) at
	 *         their height-weighted position
	 */
	public Peak fit(Set<AlignmentSpec> clusters, Range ppm, Spectrum target)
	{
		double[] data = target.getData();
		double area = 0, height = 0, position = 0;
		for (AlignmentSpec spec : clusters)
		{
			// Excluded clusters are skipped, and so is any cluster whose region comes back null.
			Range region = isExcluded(spec) ? null : getRegion(spec.getIndex(), false).intersect(ppm);
			if (region == null)
				continue;
			List<Peak> start = new ArrayList<>();
			forEachSample(spec.getIndex(), p ->
			{
				// The start peak takes its height from the nearest data point. The index is
				// clamped to the data's ends (−3.4 gives index 0), and the height is clamped to at
				// least 0.
				double at = target.toPoints(getPeakPosition(spec.getIndex(), p));
				int i = (int) Math.max(0, Math.min(data.length - 1, Math.round(at)));
				start.add(Peak.create(Math.max(0, data[i]), at, getPeakWidth(spec.getIndex(), p)));
			});
			for (Peak peak : ClusterUtils.clusterPeaks(target, data, region, start, null, null))
			{
				area += peak.area() / target.getPointSpacing();
				height += peak.height;
				// The position is summed weighted by height, and the total height is divided out
				// at the end.
				position += peak.height * peak.position;
			}
		}
		// For a Lorentzian, area = π × height × width / 2, so width = 2 × area / (π × height);
		// area 10 with height 2 gives about 3.18 points. Without any positive height the result is
		// an all-zero peak.
		return height > 0 ? Peak.create(height, position / height, 2 * area / (Math.PI * height)) : Peak.create(0, 0, 0);
	}

	private ClusterData cluster(int cluster)
	{
		return data.getClusters().get(cluster);
	}

	private PeakData peak(int cluster, int peak)
	{
		return cluster(cluster).getPeaks().get(peak);
	}
}
