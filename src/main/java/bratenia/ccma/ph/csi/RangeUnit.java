package bratenia.ccma.ph.csi;

/**
 * The units of a spectrum's frequency axis: parts per million, hertz, or data points.
 */
public enum RangeUnit
{
    /**
     * Each constant pairs the stored id with the shown label; only HZ's differ, by case.
     */
    PPM("ppm", "ppm"), HZ("hz", "Hz"), PTS("pts", "pts");

    private final String id;
    private final String label;

    RangeUnit(String id, String label)
    {
        this.id = id;
        this.label = label;
    }

    /** The name the preferences store. */
    public String getId()
    {
        return id;
    }

    /** The name shown to the user. */
    public String getLabel()
    {
        return label;
    }
}
