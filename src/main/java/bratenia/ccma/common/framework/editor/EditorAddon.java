package bratenia.ccma.common.framework.editor;

/**
 * An optional extension of an application, created for activated installations.
 */
public interface EditorAddon
{
    /** Releases what it holds when the application shuts down. */
    void release();
}
