package bratenia.ccma.core.ui.controls;

/**
 * A view of items of type T that can be told to show them again.
 */
public interface Refreshable<T>
{
	/**
	 * Shows the items again from their current state.
	 */
	void refresh();
}
