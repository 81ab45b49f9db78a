package bratenia.utils.progress;

/**
 * The progress of one step of a computation, reported to the parent as the given share of its progress.
 */
public final class SubProgress implements ProgressMonitor
{
    private final ProgressMonitor parent;
    private final double share;

    public SubProgress(ProgressMonitor parent, double share)
    {
        // A null parent becomes NONE, so setProgress needs no null check.
        this.parent = parent == null ? NONE : parent;
        this.share = share;
    }

    @Override
    public void setProgress(double fraction)
    {
        // Clamped to 0..1, then scaled with no offset: share 0.5 and fraction 0.4 report 0.2.
        parent.setProgress(share * Math.max(0, Math.min(1, fraction)));
    }
}
