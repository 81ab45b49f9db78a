package bratenia.ccma.common.framework.display;

/**
 * The controller part that drives the application's display.
 */
public interface DisplaySupport
{
}
