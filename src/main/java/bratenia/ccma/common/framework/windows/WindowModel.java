package bratenia.ccma.common.framework.windows;

/**
 * The model behind the application's window.
 */
public interface WindowModel
{
}
