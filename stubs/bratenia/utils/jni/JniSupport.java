package bratenia.utils.jni;

/**
 * Stand-in for the loader of the native fast-math library, which is not shipped: it is never available, so
 * callers take their Java paths.
 */
public final class JniSupport
{
    private JniSupport()
    {
    }

    public static boolean isAvailable()
    {
        return false;
    }
}
