package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.model.events.ModelListeners;


/**
 * The settings a wizard's pages edit. Pages listen for the kinds of change they show; the model describes
 * itself for the wizard's summary.
 */
public abstract class WizardModel
{
	private final ModelListeners listeners = new ModelListeners();

	/**
	 * Adds a listener told of the given kinds of change, or of every change if none are given.
	 */
	public void addListener(ModelListener listener, Enum<?>... changes)
	{
		// The cast makes the kinds array itself add's varargs array, one kind per element; an
		// empty array registers the listener for every change.
		listeners.add(listener, (Object[]) changes);
	}

	public void removeListener(ModelListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners of this kind of change.
	 */
	protected void fireChange(Enum<?> change)
	{
		// Only the listeners registered for this kind, or for every kind, are meant to hear of it.
		listeners.fire(change);
	}

	/**
	 * Returns a plain text description of the settings.
	 */
	public abstract String summary();
}
