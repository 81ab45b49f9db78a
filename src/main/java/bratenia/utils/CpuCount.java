package bratenia.utils;

/**
 * The processor counts the parallel batch jobs plan with: the machine's cores, and those not yet taken by running
 * batch jobs (which record their share in the system property {@code nCPUsInUse}).
 */
public final class CpuCount
{
	private CpuCount()
	{
	}

	/**
	 * Returns the number of cores of this machine.
	 */
	public static int get()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Returns the number of cores not in use by running batch jobs.
	 */
	public static int available()
	{
		// Never negative: 8 cores with nCPUsInUse=10 give 0. A non-integer property throws
		// NumberFormatException.
		return Math.max(0, get() - Integer.parseInt(System.getProperty("nCPUsInUse", "0")));
	}
}
