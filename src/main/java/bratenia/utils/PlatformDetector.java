package bratenia.utils;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the {@code os.name} system property as it is when asked.
 */
public final class PlatformDetector
{
	private PlatformDetector()
	{
	}

	/** @return true on macOS */
	public static boolean isMac()
	{
		return os().startsWith("mac");
	}

	/** @return true on Windows */
	public static boolean isWindows()
	{
		return os().startsWith("windows");
	}

	/** @return true on Linux */
	public static boolean isLinux()
	{
		return os().startsWith("linux");
	}

	/** @return true on an operating system the suite runs on: Windows, macOS or Linux */
	public static boolean isSupported()
	{
		return isMac() || isWindows() || isLinux();
	}

	private static String os()
	{
		// Lower-cased in the root locale, so "Windows 10" and "Mac OS X" match the prefixes under
		// any default locale. A missing property matches no system.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}
}
