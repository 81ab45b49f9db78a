package bratenia.ccma.gui.processor;

import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.gui.Messages;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.Strings2;
import bratenia.utils.tasks.BackgroundTask;

/**
 * A tool page of the Processor that makes one processing operation and applies it to the open spectrum. It shows
 * in the window's tool area while open and reloads its form when the spectrum changes.
 *
 * @param <T> the operation the page makes
 */
public abstract class ProcessingPage<T extends Action>
{
	private final ProcessorContext owner;
	private final String name;
	private final int index;
	/**
	 * One listener instance, so that removeListener in onClose drops the same object that open
	 * added.
	 */
	private final ModelListener spectrumListener = change -> spectrumChanged();
	private T value;

	/**
	 * @param owner the Processor window
	 * @param value the operation shown first
	 * @param name the page's title
	 * @param index the place of the operation among the spectrum's operations, negative for a new one
	 */
	protected ProcessingPage(ProcessorContext owner, T value, String name, int index)
	{
		this.owner = owner;
		this.value = value;
		this.name = name;
		this.index = index;
	}

	/** Shows the page in its window's tool area. */
	public void open()
	{
		owner.addListener(spectrumListener, Document.Property.SPECTRUM);
		// onClose is handed to the tool area here, so closing the tool stops the spectrum
		// listener.
		owner.showTool(name, getContentPane(), this::onClose);
	}

	/** Called when the page closes: it stops following the spectrum. */
	protected void onClose()
	{
		owner.removeListener(spectrumListener);
	}

	public ProcessorContext getOwner()
	{
		return owner;
	}

	public String getName()
	{
		return name;
	}

	public int getIndex()
	{
		return index;
	}

	public T getValue()
	{
		return value;
	}

	/**
	 * @param newValue the operation the page makes
	 * @param apply whether to apply it now (if it changes the spectrum)
	 */
	public void setValue(T newValue, boolean apply)
	{
		// The value is stored even when it is not applied. It runs only for a non-empty operation
		// with a spectrum open; otherwise the call just records it.
		value = newValue;
		if (apply && !newValue.isEmpty() && owner.getDocument().getSpectrum() != null)
			runTask(name);
	}

	/**
	 * Applies the page's operation; subclasses submit the task doing it after this.
	 *
	 * @param cmdId the name of the command, shown in the status line
	 */
	protected void runTask(String cmdId)
	{
		// Only shows the status. The work itself is submitted by subclass overrides through submit
		// after this call.
		owner.showStatus(Strings2.format(Messages.processingPageRunningStatus$, cmdId));
	}

	protected void submit(BackgroundTask task)
	{
		owner.execute(task);
	}

	private void spectrumChanged()
	{
		// With no spectrum the form keeps what it showed, rather than refreshing against nothing.
		if (owner.getDocument().getSpectrum() != null)
			refresh();
	}

	/** Shows the spectrum's current state in the form; on the graphics thread. */
	protected abstract void refresh();

	protected abstract PageContent getContentPane();
}
