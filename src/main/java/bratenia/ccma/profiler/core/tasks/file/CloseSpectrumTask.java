package bratenia.ccma.profiler.core.tasks.file;

import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Closes the Profiler's document, first asking whether to save it if it was changed.
 */
public final class CloseSpectrumTask extends BackgroundTask
{
	private final BatchContext host;
	private final boolean ask;

	/**
	 * @param host the Profiler
	 * @param ask whether to ask to save a changed document
	 */
	public CloseSpectrumTask(BatchContext host, boolean ask)
	{
		super(false, false);
		this.host = host;
		this.ask = ask;
	}

	@Override
	public void run()
	{
		super.run();
		// With ask false the document closes without a question, and its changes are dropped.
		if (ask && !askToSave(host))
		{
			setCancelled(true);
			return;
		}
		Checks.run(() ->
		{
			// Clearing the history together with the content keeps undo from reaching the closed
			// document.
			host.getMetadata().setContent(null, null, null, null);
			host.getActions().clearHistory();
		});
	}

	/**
	 * Asks whether to save the document if it was changed, and saves it if so.
	 *
	 * @param host the Profiler
	 * @return false if the user cancelled or the document could not be saved
	 */
	static boolean askToSave(BatchContext host)
	{
		Metadata metadata = host.getMetadata();
		// Without a spectrum, or with no changes, there is nothing to save and no question is
		// asked.
		if (metadata.getSpectrum() == null || !metadata.isModified())
		{
			return true;
		}
		Object answer = Dialogs.showOptionDialog(host.getWindow(), ProfilerMessages.saveChangesText$,
			ProfilerMessages.saveChangesTitle$, Dialogs.WARNING, true, ProfilerMessages.saveText$,
			ProfilerMessages.dontSaveText$, ProfilerMessages.cancelText$);
		if (ProfilerMessages.saveText$.equals(answer))
		{
			// The result of the save decides, so a failed save stops the close.
			return new SaveSpectrumTask(host, false).save();
		}
		// Cancel, or closing the dialog, gives false.
		return ProfilerMessages.dontSaveText$.equals(answer);
	}
}
