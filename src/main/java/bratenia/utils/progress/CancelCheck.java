package bratenia.utils.progress;

/**
 * Asked by a long computation whether it should stop early.
 */
public interface CancelCheck
{
    /** A check that never cancels. */
    CancelCheck NONE = () -> false;

    /**
     * A single abstract method, so a lambda like NONE's implements it.
     */
    boolean isCancelled();
}
