package bratenia.ccma.common.framework.windows;

/**
 * The part that manages the application's window.
 */
public interface WindowSupport
{
}
