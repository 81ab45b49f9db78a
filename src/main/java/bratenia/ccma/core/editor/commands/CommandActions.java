package bratenia.ccma.core.editor.commands;

import bratenia.utils.tasks.Task;

/**
 * Told of each task an editor has run, to record what can be undone.
 */
public interface CommandActions
{
	/** @param task a task that ran to its end (not cancelled) */
	void commandExecuted(Task task);
}
