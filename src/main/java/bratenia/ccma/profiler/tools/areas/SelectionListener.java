package bratenia.ccma.profiler.tools.areas;

import bratenia.ccma.model.profile.data.key.ClusterKey;

/**
 * Told when the area of a compound in the selected region may have changed.
 */
public interface SelectionListener
{
	/** The compound's profile entry changed. */
	void compoundChanged(ClusterKey key);

	/** The selected region changed. */
	void selectionChanged();
}
