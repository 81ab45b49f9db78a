package bratenia.ccma.common.framework.editor;

/**
 * The main window frame of an application.
 */
public interface EditorFrame
{
}
