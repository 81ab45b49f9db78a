package bratenia.ccma.common.framework.actions;

/**
 * Provides the application's menus.
 */
public interface MenuProvider
{
    /** Releases what it holds when the application shuts down. */
    void release();
}
