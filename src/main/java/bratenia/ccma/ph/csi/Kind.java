package bratenia.ccma.ph.csi;

/**
 * The observed nucleus of a spectrum.
 */
public enum Kind
{
    H1, C13, UNKNOWN;

    /** The kind of the given name such as "H1" or "C13", or null when there is none. */
    public static Kind fromName(String name)
    {
        // Case and surrounding spaces are ignored; a null name matches nothing, and UNKNOWN is
        // never returned, so "unknown" gives null.
        for (Kind kind : values())
            if (kind != UNKNOWN && kind.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                return kind;
        return null;
    }
}
