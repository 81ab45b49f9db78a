package bratenia.utils.commands;

/**
 * What runs an editor's commands.
 */
@FunctionalInterface
public interface CommandInvoker
{
	/** @return true when called from a command the invoker runs in the background */
	boolean isInvoking();
}
