package bratenia.ccma.profiler.actions.fitting.linear;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.keys.AutofitPrefKeys;

/**
 * Settings of the complete (Monte Carlo) autofit: fit attempts per file, snapping loops per attempt, processor
 * cores to use, and how many of the best attempts are kept as profiles.
 */
public final class SpectrumSettings
{
	/**
	 * Attempts and snapping loops are read from the preferences once, when the object is built;
	 * later preference changes do not reach an existing instance.
	 */
	private int fitAttempts = Config.getInt(AutofitPrefKeys.AUTOFIT_MONTECARLO_LOOPS);
	private int snappingLoops = Config.getInt(AutofitPrefKeys.AUTOFIT_SNAPPING_LOOPS);
	/**
	 * One core and one kept attempt until set otherwise; the setters store whatever value they are
	 * given.
	 */
	private int cpuCount = 1;
	private int keepBestCount = 1;

	public int rounds()
	{
		return fitAttempts;
	}

	public void setFitAttempts(int attempts)
	{
		fitAttempts = attempts;
	}

	public int innerIterations()
	{
		return snappingLoops;
	}

	public void setSnappingLoops(int loops)
	{
		snappingLoops = loops;
	}

	public int cpuCount()
	{
		return cpuCount;
	}

	public void setCpuCount(int count)
	{
		cpuCount = count;
	}

	public int keepCount()
	{
		return keepBestCount;
	}

	public void setKeepBestCount(int count)
	{
		keepBestCount = count;
	}
}
