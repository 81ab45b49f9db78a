package bratenia.ccma.spec;

/**
 * Observes the compound registry: compounds added to or removed from the library, and reloads.
 * The {@code notify} flag is true while a change is still being made (intermediate notifications).
 */
public interface CompoundObserver
{
	void reloaded(boolean notify);

	/**
	 * Cache.put passes the compound's name as structure and false as notify.
	 */
	void compoundAdded(ChannelRule rule, String structure, boolean notify);

	void compoundRemoved(ChannelRule rule, String structure, boolean notify);
}
