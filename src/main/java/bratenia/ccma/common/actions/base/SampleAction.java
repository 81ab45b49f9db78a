package bratenia.ccma.common.actions.base;

/**
 * Opens a sample document offered by a welcome dialog.
 */
public interface SampleAction
{
	/**
	 * Takes no arguments; the implementation itself knows which sample it opens.
	 */
	void run();
}
