package bratenia.ccma.core.model.events;

/**
 * Told when a model changes; the change is the key (usually an enum constant) the model fires.
 */
@FunctionalInterface
public interface ModelListener
{
	/** @param change what changed */
	void stateChanged(Object change);
}
