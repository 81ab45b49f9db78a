package bratenia.ccma.application.prefs;

/**
 * Told when a preference it listens to changes.
 */
@FunctionalInterface
public interface PreferenceListener
{
	/**
	 * Called after the new value is stored, outside Config's lock.
	 */
	void preferenceChanged(String key);
}
