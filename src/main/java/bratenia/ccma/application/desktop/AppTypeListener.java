package bratenia.ccma.application.desktop;

import bratenia.ccma.application.AppType;

/**
 * Told when a window of one of the suite's programs opens or closes.
 */
public interface AppTypeListener
{
	/**
	 * Called once for each window that opens, so one program can be reported several times.
	 */
	void appTypeOpened(AppType type);

	void appTypeClosed(AppType type);
}
