/*
 * Wraps Objects.equals for null-safe comparison and formats the heap figures from Runtime.
 */
package bratenia.utils;

import java.util.Objects;

/**
 * Null-safe equality.
 */
public final class Equality
{
	private Equality()
	{
	}

	public static boolean equal(Object a, Object b)
	{
		return Objects.equals(a, b);
	}

	/** @return the Java heap's use, for error reports */
	public static String describeMemory()
	{
		Runtime rt = Runtime.getRuntime();
		// Integer division drops the fraction, so 1.9 MB shows as 1.
		long mb = 1024 * 1024;
		return "Memory: used " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB, free " + rt.freeMemory() / mb
				+ " MB, total " + rt.totalMemory() / mb + " MB, max " + rt.maxMemory() / mb + " MB";
	}
}
