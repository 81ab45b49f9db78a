package bratenia.ccma.common.framework.views;

/**
 * The state of the application's views.
 */
public interface ViewState
{
}
