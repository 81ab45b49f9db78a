package bratenia.ccma.common.framework.display.sidebar;

/**
 * Provides the application's sidebars.
 */
public interface SidebarProvider
{
    /** Releases what it holds when the application shuts down. */
    void release();
}
