package bratenia.ccma.application.os.windows;

import java.util.function.Consumer;

/**
 * STAND-IN for the Windows DDE server through which the shell hands a running instance the
 * command line of a second start. There is no DDE here: the handler and state are only kept, and
 * a command line arrives only through {@link #receive(String)}, which tests call in the shell's place.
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

	/** What the server does when the shell sends a command line: hands it to the handler while enabled. */
	public static void receive(String commandline)
	{
		if (enabled && handler != null)
			handler.accept(commandline);
	}

	/** Stops the server: the handler is dropped. */
	public static void stop()
	{
		enabled = false;
		handler = null;
	}
}
