package bratenia.ccma.common.framework.actions;

/**
 * The controller part that holds the application's actions.
 */
public interface ActionSupport
{
}
