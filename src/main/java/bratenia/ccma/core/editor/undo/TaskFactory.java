package bratenia.ccma.core.editor.undo;

import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.editor.component.AbstractEditor;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.Task;

/**
 * Ends an editor: runs the task it creates for the editor (closing the document, which may ask to save it)
 * and, unless that was cancelled, closes the editor's window and disposes of the editor.
 */
public abstract class TaskFactory extends Task
{
	private final AbstractEditor editor;

	protected TaskFactory(AbstractEditor editor)
	{
		this.editor = editor;
	}

	/** @return the task to run first; the editor is passed as its context holder */
	protected abstract Task createTask(ContextHolder contextHolder);

	@Override
	public void run()
	{
		// The editor is its own context holder, so the created task can reach the editor's window
		// and document.
		Task task = createTask(editor);
		task.run();
		// A cancelled task, for example when the user declines the save question, leaves the
		// editor open. This task is then marked cancelled too, so its caller can tell.
		if (task.isCancelled())
		{
			setCancelled(true);
			return;
		}
		// The document is closed before the editor is disposed, and both steps run through
		// Checks.run.
		Checks.run(() -> {
			editor.getDocument().close();
			editor.dispose();
		});
	}
}
