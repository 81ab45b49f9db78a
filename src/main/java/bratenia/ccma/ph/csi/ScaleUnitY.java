package bratenia.ccma.ph.csi;

/**
 * The units of a spectrum's intensity axis.
 */
public enum ScaleUnitY
{
    /** Standard intensity units. */
    SI("si");

    /**
     * The stored name is this lowercase id, not the constant's name.
     */
    private final String id;

    ScaleUnitY(String id)
    {
        this.id = id;
    }

    /** The name the preferences store. */
    public String getId()
    {
        return id;
    }
}
