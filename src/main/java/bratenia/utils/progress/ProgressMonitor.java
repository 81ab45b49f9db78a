package bratenia.utils.progress;

/**
 * Receives the progress of a long computation as a fraction from 0 to 1.
 */
public interface ProgressMonitor
{
    /** A monitor that ignores progress. */
    ProgressMonitor NONE = fraction -> { };

    /**
     * Callers pass 0 to 1; SubProgress clamps values before passing them on.
     */
    void setProgress(double fraction);
}
