package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.core.model.events.ModelListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings a wizard's pages edit. Pages listen for the kinds of change they show; the model describes
 * itself for the wizard's summary.
 */
public abstract class WizardModel
{
	private final Map<ModelListener, Set<Enum<?>>> listeners = new LinkedHashMap<>();

	/**
	 * Adds a listener told of the given kinds of change, or of every change if none are given.
	 */
	public void addListener(ModelListener listener, Enum<?>... changes)
	{
		listeners.put(listener, new HashSet<>(Arrays.asList(changes)));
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
		List<Map.Entry<ModelListener, Set<Enum<?>>>> current = new ArrayList<>(listeners.entrySet());
		for (Map.Entry<ModelListener, Set<Enum<?>>> e : current)
			{
				if (e.getValue().isEmpty() || e.getValue().contains(change))
					{
						e.getKey().stateChanged(change);
					}
			}
	}

	/**
	 * Returns a plain text description of the settings.
	 */
	public abstract String summary();
}
