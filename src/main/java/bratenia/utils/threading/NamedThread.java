package bratenia.utils.threading;

/**
 * A thread with a name, for code that subclasses it to say what it runs.
 */
public class NamedThread extends Thread
{
	public NamedThread(String name)
	{
		// With no Runnable given, start() does nothing unless a subclass overrides run().
		super(name);
	}
}
