package bratenia.ccma.application.os.windows;

import java.util.function.Consumer;

/**
 * STAND-IN for the Windows DDE server through which the shell hands a running instance the
 * command line of a second start. There is no DDE here: the handler and state are only kept,
 * no command ever arrives.
 */
public final class DDE
{
	private static Consumer<String> handler;
	private static boolean enabled;

	private DDE()
	{
	}

	/** Sets the handler that receives each command line sent to the application. */
	public static void setCommandHandler(Consumer<String> commandHandler)
	{
		handler = commandHandler;
	}

	public static void setEnabled(boolean on)
	{
		enabled = on;
	}

	/** Stops the server: the handler is dropped. */
	public static void stop()
	{
		enabled = false;
		handler = null;
	}
}
