package bratenia.ccma.common.ui.dialog.task.session;

/**
 * What the user may do to a running task session.
 */
public enum SessionAction
{
	/** the task runs to its end */
	NONE,
	/** the user may cancel the task */
	CANCEL
}
