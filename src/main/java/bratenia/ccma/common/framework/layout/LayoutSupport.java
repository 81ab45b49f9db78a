package bratenia.ccma.common.framework.layout;

/**
 * The controller part that changes the application's layout.
 */
public interface LayoutSupport
{
}
