package bratenia.ccma.spec;

/**
 * A {@link CompoundObserver} whose methods do nothing, to override only those needed.
 */
public class CompoundListener implements CompoundObserver
{
	/**
	 * Every callback here ignores its arguments, including notify.
	 */
	@Override
	public void reloaded(boolean notify)
	{
		// nothing
	}

	@Override
	public void compoundAdded(ChannelRule rule, String structure, boolean notify)
	{
		// nothing
	}

	@Override
	public void compoundRemoved(ChannelRule rule, String structure, boolean notify)
	{
		// nothing
	}
}
