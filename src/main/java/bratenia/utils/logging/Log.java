/*
 * Writes each entry, tagged with its level in brackets, both to standard error and to an in-memory
 * buffer that getText returns. write and getText lock on the class, so two Log entries never mix.
 */
package bratenia.utils.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Application log: every line goes to standard error and is kept in memory so that
 * the error dialogs can show or save it.
 */
public final class Log
{
	/**
	 * Holds every entry of the run; nothing in this class clears it.
	 */
	private static final StringBuilder text = new StringBuilder();

	private Log()
	{
	}

	public static void info(Object message)
	{
		write("INFO", message);
	}

	public static void info(boolean enabled, Object message)
	{
		if (enabled)
			info(message);
	}

	/** Logs the message formatted with {@link String#format}. */
	public static void info(String format, Object... args)
	{
		info(String.format(format, args));
	}

	/**
	 * The enabled flag lets a caller keep its logging switch at the call site, and these format
	 * variants skip String.format when the switch is off.
	 */
	public static void info(boolean enabled, String format, Object... args)
	{
		if (enabled)
			info(format, args);
	}

	public static void log(Object message)
	{
		write("LOG", message);
	}

	public static void log(boolean enabled, Object message)
	{
		if (enabled)
			log(message);
	}

	public static void debug(Object message)
	{
		write("DEBUG", message);
	}

	public static void debug(boolean enabled, Object message)
	{
		if (enabled)
			debug(message);
	}

	public static void debug(boolean enabled, String format, Object... args)
	{
		if (enabled)
			debug(String.format(format, args));
	}

	public static void trace(Object message)
	{
		write("TRACE", message);
	}

	public static void trace(boolean enabled, Object message)
	{
		if (enabled)
			trace(message);
	}

	public static void traceFormat(boolean enabled, String format, Object... args)
	{
		if (enabled)
			trace(String.format(format, args));
	}

	public static void warn(Object message)
	{
		write("WARN", message);
	}

	public static void error(Object message)
	{
		write("ERROR", message);
	}

	public static void error(String message, Throwable t)
	{
		// The message and the stack go in as two writes, and each takes the lock on its own.
		write("ERROR", message);
		write("ERROR", t);
	}

	/** Logs the stack of the calling thread. */
	public static void error()
	{
		// The throwable is created here, so its trace starts at this method and the next frame is
		// the caller.
		write("ERROR", new Throwable("stack trace"));
	}

	public static void flush()
	{
		System.err.flush();
	}

	/** @return everything logged so far in this run */
	public static synchronized String getText()
	{
		return text.toString();
	}

	private static synchronized void write(String level, Object message)
	{
		String line;
		// A throwable is logged as its full stack trace, which already ends with a line separator;
		// only its first line gets the level tag.
		if (message instanceof Throwable)
		{
			StringWriter sw = new StringWriter();
			((Throwable) message).printStackTrace(new PrintWriter(sw));
			line = sw.toString();
		}
		else
			line = String.valueOf(message) + System.lineSeparator();
		line = "[" + level + "] " + line;
		text.append(line);
		System.err.print(line);
	}
}
