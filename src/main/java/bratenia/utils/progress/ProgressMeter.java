package bratenia.utils.progress;

import java.util.function.DoubleConsumer;

/**
 * Counts the steps of a job and reports the fraction done (0 to 1) to a sink, such as a progress dialog's bar.
 */
public final class ProgressMeter
{
	private final DoubleConsumer sink;
	private final int steps;
	private int done;

	/**
	 * @param sink receives the fraction done after each step
	 * @param steps the number of steps of the whole job
	 */
	public ProgressMeter(DoubleConsumer sink, int steps)
	{
		this.sink = sink;
		// At least 1, so zero or negative steps never divide by zero.
		this.steps = Math.max(1, steps);
	}

	/**
	 * Counts one step done.
	 */
	public synchronized void tick()
	{
		// Capped at steps: with 4 steps the third tick reports 0.75, and a fifth still reports
		// 1.0.
		done = Math.min(steps, done + 1);
		sink.accept((double) done / steps);
	}
}
