package bratenia.ccma.core.model.library;

import bratenia.ccma.spec.CompoundObserver;
import bratenia.ccma.spec.LevelSpec;

/**
 * The compound library seen as its reference sets, one per index; observers hear of the compounds added.
 */
public interface LevelRegistry
{
	/** @return the reference set of that index, or null if no compound of the library that can be fitted belongs to it */
	LevelSpec find(int index);

	/**
	 * Observers are told of each compound added to the library until removed.
	 */
	void addListener(CompoundObserver observer);

	void removeListener(CompoundObserver observer);
}
