package bratenia.ccma.core.editor.model;

import bratenia.ccma.core.FeatureDialogs;
import bratenia.ccma.core.editor.document.EditorModel;
import bratenia.utils.tasks.Task;

/**
 * A licensed editor command: refused with the unlicensed-feature dialog while restricted, else runs the
 * command it creates; a stateless action then clears the editor's profile.
 */
public abstract class EditorAction extends Task
{
	private final EditorModel editor;
	private final boolean stateful;

	/**
	 * @param stateful whether the editor keeps its profile after the command
	 */
	protected EditorAction(EditorModel editor, boolean stateful)
	{
		this.editor = editor;
		this.stateful = stateful;
	}

	protected EditorModel getEditor()
	{
		return editor;
	}

	/** @return true while the licence does not allow the command */
	protected abstract boolean isRestricted();

	protected abstract Task createCommand();

	/** Empties the editor's profile. */
	protected abstract void clearProfile();

	@Override
	public void run()
	{
		if (isRestricted())
		{
			// A restricted command shows the dialog and is cancelled, so nothing is recorded.
			FeatureDialogs.showUnlicensedFeature(getEditor().getEditorWindow());
			setCancelled(true);
			return;
		}
		Task command = createCommand();
		command.run();
		// This action takes on the command's cancelled state, so a cancelled command is not
		// recorded as done.
		setCancelled(command.isCancelled());
		if (!command.isCancelled() && !stateful)
		{
			// The profile is cleared only after a completed command of a stateless action.
			clearProfile();
		}
	}
}
