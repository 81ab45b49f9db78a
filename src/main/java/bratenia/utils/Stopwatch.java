package bratenia.utils;

/**
 * Measures the time elapsed since its creation, until it is stopped.
 */
public final class Stopwatch
{
    private final long start = System.nanoTime();
    /**
     * -1 means still running. Only the first stop records a time.
     */
    private long end = -1;

    public void stop()
    {
        if (end < 0)
            end = System.nanoTime();
    }

    public long elapsedMillis()
    {
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        return ((end < 0 ? System.nanoTime() : end) - start) / 1_000_000L;
    }

    public double elapsedSeconds()
    {
        return ((end < 0 ? System.nanoTime() : end) - start) / 1e9;
    }
}
