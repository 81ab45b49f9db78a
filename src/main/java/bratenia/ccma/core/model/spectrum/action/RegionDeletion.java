package bratenia.ccma.core.model.spectrum.action;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.utils.range.Range;

/**
 * Deletes a region of a spectrum: its points are set to zero.
 */
public final class RegionDeletion extends Action
{
    private final Range range;

    /** @param range the region in points */
    public RegionDeletion(Range range)
    {
        super("Region Deletion");
        this.range = range;
    }

    /** The deleted region in points. */
    public Range getRange()
    {
        return range;
    }

    @Override
    public void apply(Spectrum spectrum)
    {
        double[] data = spectrum.getData();
        // Both ends are rounded to the nearest point, clamped to the data and inclusive: 2.4..5.6
        // on four points zeroes 2 and 3. A range wholly outside changes nothing.
        for (int i = Math.max(0, (int) Math.round(range.lower())); i <= Math.min(data.length - 1, Math.round(range.upper())); i++)
            data[i] = 0;
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + range.describe();
    }
}
