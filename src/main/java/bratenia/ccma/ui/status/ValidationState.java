package bratenia.ccma.ui.status;

import bratenia.ccma.core.ui.controls.status.StatusMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Whether the preferences dialog's inputs are valid and changed: which sources hold invalid input, which pages
 * hold changes, and the message to show. Tells its owner after each change.
 */
public final class ValidationState
{
	/**
	 * These are sets, so a source or page reported twice counts once, and one removal clears it.
	 */
	private final Set<String> invalidSources = new HashSet<>();
	private final Set<String> modifiedPages = new HashSet<>();
	private final Runnable onChange;
	private StatusMessage message;

	/**
	 * @param onChange run after each change of the state
	 */
	public ValidationState(Runnable onChange)
	{
		this.onChange = onChange;
	}

	public void setInvalid(boolean invalid, String source)
	{
		// onChange runs only when the set actually changes, so repeated reports cause no refresh.
		if (invalid ? invalidSources.add(source) : invalidSources.remove(source))
			{
				onChange.run();
			}
	}

	public void setModified(boolean modified, String page)
	{
		if (modified ? modifiedPages.add(page) : modifiedPages.remove(page))
			{
				onChange.run();
			}
	}

	public void setMessage(StatusMessage message)
	{
		this.message = message;
		// Always notifies, even if the message is unchanged. A null message clears the text shown.
		onChange.run();
	}

	public boolean isInvalid()
	{
		return !invalidSources.isEmpty();
	}

	public boolean isModified()
	{
		return !modifiedPages.isEmpty();
	}

	public StatusMessage getMessage()
	{
		return message;
	}
}
