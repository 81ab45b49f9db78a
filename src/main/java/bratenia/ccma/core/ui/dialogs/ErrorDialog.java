/*
 * Background task that, when run, shows its fixed message and title in an error dialog over its
 * context's window.
 */
package bratenia.ccma.core.ui.dialogs;

import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.utils.tasks.BackgroundTask;

/**
 * A task that shows an error message over its context's window.
 */
public class ErrorDialog extends BackgroundTask
{
	private final ContextHolder context;
	private final String message;
	private final String title;

	public ErrorDialog(ContextHolder context, String message, String title)
	{
		super(false, false);
		this.context = context;
		this.message = message;
		this.title = title;
	}

	@Override
	public void run()
	{
		// The window is looked up at run time, not when the task is built.
		Dialogs.show(context.getWindowHolder(), message, title, Dialogs.ERROR, true);
	}
}
