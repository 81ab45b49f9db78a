package bratenia.ccma.common.framework.commands;

/**
 * The controller part that runs the application's commands.
 */
public interface CommandSupport
{
}
