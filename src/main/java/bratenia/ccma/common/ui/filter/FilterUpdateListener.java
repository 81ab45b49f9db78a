package bratenia.ccma.common.ui.filter;

/**
 * Told when the filter of a {@link TableHelper} changes.
 */
@FunctionalInterface
public interface FilterUpdateListener
{
	/**
	 * Called only when the new filter differs from the old one, including a change to or from no
	 * filter.
	 */
	void filterUpdated();
}
