package bratenia.ccma.common.framework.views;

/**
 * The controller part that drives the application's views.
 */
public interface ViewSupport
{
}
