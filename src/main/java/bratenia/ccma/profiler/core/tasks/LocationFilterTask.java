package bratenia.ccma.profiler.core.tasks;

import bratenia.ccma.dialogs.FilterCompoundsDialog;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.range.Range;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Asks for a ppm value or range ({@link FilterCompoundsDialog}) and filters the compound table to the
 * compounds with a cluster there, by writing it as "@ low high" into the table's filter field.
 */
public final class LocationFilterTask extends BackgroundTask
{
    private final BatchContext host;

    public LocationFilterTask(BatchContext host)
    {
        super(true, false);
        this.host = host;
    }

    @Override
    public void run()
    {
        FilterCompoundsDialog dialog = new FilterCompoundsDialog(host);
        dialog.open();
        Range range = dialog.getResult();
        // A null result means the dialog was dismissed, and the filter field is then left
        // unchanged. Otherwise the text takes the "@ low high" form, e.g. "@ 3.2 3.4".
        if (range != null)
            host.getInputBox().getHelper().setText("@ " + range.lower() + " " + range.upper());
    }
}
