package bratenia.ccma.common.support.files;

/**
 * The preference keys that choose a module's document folder: the last one used, whether to use
 * the standard one instead, and the standard one.
 */
public record DocumentDirectoryPreference(String lastUsedKey, String useStandardKey, String standardKey)
{
    /**
     * Same as the constructor; the keys are kept as given, null included.
     */
    public static DocumentDirectoryPreference of(String lastUsedKey, String useStandardKey, String standardKey)
    {
        return new DocumentDirectoryPreference(lastUsedKey, useStandardKey, standardKey);
    }
}
