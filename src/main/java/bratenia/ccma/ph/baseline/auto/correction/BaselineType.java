package bratenia.ccma.ph.baseline.auto.correction;

/**
 * The kinds of automatic baseline correction of the Processor.
 */
public enum BaselineType
{
    /** A smoothing spline through the baseline points. */
    CMX_SPLINE("spline");

    private final String id;

    BaselineType(String id)
    {
        // The same "spline" text that ConversionSettings.BaselineType.fromName accepts.
        this.id = id;
    }

    /** The name the preferences store. */
    public String getId()
    {
        return id;
    }
}
