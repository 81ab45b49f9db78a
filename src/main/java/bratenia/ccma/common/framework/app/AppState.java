package bratenia.ccma.common.framework.app;

/**
 * The application's state apart from its document.
 */
public interface AppState
{
}
