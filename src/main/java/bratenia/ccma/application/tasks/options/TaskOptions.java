package bratenia.ccma.application.tasks.options;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Named options a task is started with.
 */
public class TaskOptions
{
	private final Map<String, Object> options;

	public TaskOptions(Map<String, Object> options)
	{
		// Copied, so later changes to the caller's map do not reach the task. ImmutableMap.copyOf
		// throws on null keys or values.
		this.options = ImmutableMap.copyOf(options);
	}

	/** @return the option's value, or null if it is not set */
	protected Object get(String name)
	{
		return options.get(name);
	}

	/** @return true when the option {@code new.restaints} (Boolean) asks for a new document rather than a file */
	public boolean isNew()
	{
		return Boolean.TRUE.equals(get("new.restaints"));
	}
}
