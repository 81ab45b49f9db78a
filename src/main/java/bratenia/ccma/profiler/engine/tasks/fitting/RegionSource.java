package bratenia.ccma.profiler.engine.tasks.fitting;

import bratenia.ccma.profiler.actions.fitting.linear.RegionWeight;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The ppm regions a fit uses (the included regions, less the excluded ones, with their residual weights) and the
 * linear concentration fit's settings: bin size, overfitting penalty and the pot concentration limit.
 */
public final class RegionSource
{
    private Range[] included;
    private Range[] excluded;
    private RegionWeight[] regionWeights;
    private int binSize;
    private double overfittingPenalty;
    /** whether concentrations are limited to the pot concentration (constrained mode) */
    private boolean useRadio;
    private double potConcentration;

    public RegionSource(Range[] included, Range[] excluded, RegionWeight[] regionWeights, int binSize,
                        double overfittingPenalty, boolean useRadio, double potConcentration)
    {
        // Arrays are kept, not copied: later writes by the caller change this source.
        this.included = included;
        this.excluded = excluded;
        this.regionWeights = regionWeights;
        this.binSize = binSize;
        this.overfittingPenalty = overfittingPenalty;
        this.useRadio = useRadio;
        this.potConcentration = potConcentration;
    }

    /** @return a copy of the source, with its own region lists */
    public static RegionSource of(RegionSource source)
    {
        // The region weights array is shared with the source, not cloned; null included or
        // excluded arrays throw here.
        return new RegionSource(source.included.clone(), source.excluded.clone(), source.regionWeights,
            source.binSize, source.overfittingPenalty, source.useRadio, source.potConcentration);
    }

    /** @return the included regions */
    public List<Range> ranges()
    {
        // A fixed copy: later writes to the array do not show in it, and List.of throws on a null
        // region.
        return List.of(included);
    }

    /** @return the weight of residuals where the model is above the data ({@link #getOverfittingPenalty()}) */
    public double weight()
    {
        // Same value as getOverfittingPenalty.
        return overfittingPenalty;
    }

    /** Excludes the given ppm regions as well. */
    public void addRanges(Collection<Range> ranges)
    {
        // A new array replaces the excluded one, so arrays handed out before keep their old
        // regions.
        List<Range> all = new ArrayList<>(Arrays.asList(excluded));
        all.addAll(ranges);
        excluded = all.toArray(new Range[0]);
    }

    public Range[] getIncludedRanges()
    {
        // A copy; getIncludedRegions returns the array itself, whose writes show in the source.
        return included.clone();
    }

    public Range[] getExcludedRanges()
    {
        return excluded.clone();
    }

    /** @return the included regions themselves: the options page puts the user's active region in them */
    public Range[] getIncludedRegions()
    {
        return included;
    }

    public void setIncludedRegions(Range[] regions)
    {
        included = regions;
    }

    public Range[] getExcludedRegions()
    {
        return excluded;
    }

    public void setExcludedRegions(Range[] regions)
    {
        excluded = regions;
    }

    public RegionWeight[] getRegionWeights()
    {
        return regionWeights;
    }

    public void setRegionWeights(RegionWeight[] weights)
    {
        regionWeights = weights;
    }

    public int getBinSize()
    {
        return binSize;
    }

    public void setBinSize(int size)
    {
        binSize = size;
    }

    public double getOverfittingPenalty()
    {
        return overfittingPenalty;
    }

    public void setOverfittingPenalty(double penalty)
    {
        overfittingPenalty = penalty;
    }

    public boolean isUseRadio()
    {
        return useRadio;
    }

    public void setUseRadio(boolean use)
    {
        useRadio = use;
    }

    public double getPotConcentration()
    {
        return potConcentration;
    }

    public void setPotConcentration(double concentration)
    {
        potConcentration = concentration;
    }
}
