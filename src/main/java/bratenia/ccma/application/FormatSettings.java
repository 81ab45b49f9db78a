package bratenia.ccma.application;

import bratenia.ccma.ph.csi.IntegerValueFactory;

/**
 * Number formats shared by the input fields.
 */
public final class FormatSettings
{
    /** Ppm values: any value from -1000 to 1000, shown with up to four decimals. */
    public static final IntegerValueFactory DEFAULT_FORMAT = IntegerValueFactory.create(-1000.0, 1000.0, 0, 4);

    /**
     * Holds the shared constant only, so it is never instantiated.
     */
    private FormatSettings()
    {
    }
}
