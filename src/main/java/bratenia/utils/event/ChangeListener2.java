package bratenia.utils.event;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of named flags that reports, through {@link #changed(boolean)}, when it becomes active (the first flag
 * is raised) and inactive again (the last flag is lowered).
 */
public abstract class ChangeListener2
{
	private final Set<String> flags = new HashSet<>();

	/** Called when the set turns active ({@code true}) or inactive ({@code false}). */
	public abstract void changed(boolean active);

	/** Raises a flag. */
	public void add(String flag)
	{
		boolean turnedOn;
		synchronized (flags)
		{
			// Checked before adding, so only the first flag fires; raising a flag that is already
			// raised changes nothing.
			turnedOn = flags.isEmpty();
			flags.add(flag);
			// Called while holding the lock, so calls to changed never overlap with each other or
			// with add and remove.
			if (turnedOn)
				changed(true);
		}
	}

	/** Lowers a flag. */
	public void remove(String flag)
	{
		boolean turnedOff;
		synchronized (flags)
		{
			// Lowering a flag that is not raised never fires.
			turnedOff = flags.remove(flag) && flags.isEmpty();
			if (turnedOff)
				changed(false);
		}
	}

	/** @return true while any flag is raised */
	public boolean isActive()
	{
		synchronized (flags)
		{
			return !flags.isEmpty();
		}
	}
}
