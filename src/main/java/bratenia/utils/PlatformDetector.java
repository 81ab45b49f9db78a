package bratenia.utils;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the {@code os.name} system property.
 */
public final class PlatformDetector
{
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private PlatformDetector()
	{
	}

	/** @return true on macOS */
	public static boolean isMac()
	{
		return OS.startsWith("mac");
	}

	/** @return true on Windows */
	public static boolean isWindows()
	{
		return OS.startsWith("windows");
	}

	/** @return true on Linux */
	public static boolean isLinux()
	{
		return OS.startsWith("linux");
	}

	/** @return true on an operating system the suite runs on: Windows, macOS or Linux */
	public static boolean isSupported()
	{
		return isMac() || isWindows() || isLinux();
	}
}
