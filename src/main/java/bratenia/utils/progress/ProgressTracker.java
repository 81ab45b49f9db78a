package bratenia.utils.progress;

/**
 * Reports progress by counting ticks towards an expected number, never passing 1.
 */
public final class ProgressTracker
{
    private final ProgressMonitor monitor;
    private final int expected;
    private int ticks;

    public ProgressTracker(ProgressMonitor monitor, int expected)
    {
        this.monitor = monitor;
        // Zero or negative counts become 1, so the division below never divides by zero.
        this.expected = Math.max(1, expected);
    }

    public void tick()
    {
        ticks++;
        // Ticks keep counting past expected; only the reported fraction stops at 1.
        monitor.setProgress(Math.min(1.0, ticks / (double) expected));
    }
}
