package bratenia.ccma.core.editor.component;

import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.editor.commands.CommandActions;
import bratenia.ccma.core.editor.history.HistoryActions;
import bratenia.ccma.core.editor.menu.MenuActions;
import bratenia.ccma.core.editor.sidebar.SidebarActions;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.common.ui.action.core.AppActionBuilder;
import bratenia.ccma.common.ui.action.core.UndoHistory;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.Task;

/**
 * The actions every editor has, and its undo history: each task the editor ran gives its undo task, which
 * Undo runs; the undo task's own undo task goes to the redo history. Import, Export and Preferences stay
 * disabled unless an editor offers them. Subclasses add their actions and enable them in {@link #updateActions()}.
 */
public abstract class EditorActions implements SidebarActions, HistoryActions, MenuActions, CommandActions
{
	private final AbstractEditor editor;
	private final UndoHistory history = new UndoHistory();
	/**
	 * Every model change re-enables the actions, whichever kind it is.
	 */
	private final ModelListener modelListener = change -> updateActions();

	public final AppAction undoAction = AppActionBuilder.create().name(CompoundFileMessages.undoActionName$)
		.icon("/graphics/icons/common/24x24/undo.png").hotKey("Shortcut+Z")
		.onAction(event -> step(true)).build();

	public final AppAction redoAction = AppActionBuilder.create().name(CompoundFileMessages.redoActionName$)
		.icon("/graphics/icons/common/24x24/redo.png").hotKey("Shortcut+Y")
		.onAction(event -> step(false)).build();

	public final AppAction leftSidebarAction = AppActionBuilder.create().name(CompoundFileMessages.leftSidebarActionName$)
		.icon("/graphics/icons/common/24x24/sidebar.left.png")
		.onAction(event -> sidebars().setLeftSidebarVisible(!sidebars().isLeftSidebarVisible())).build();

	public final AppAction rightSidebarAction = AppActionBuilder.create().name(CompoundFileMessages.rightSidebarActionName$)
		.icon("/graphics/icons/common/24x24/sidebar.right.png")
		.onAction(event -> sidebars().setRightSidebarVisible(!sidebars().isRightSidebarVisible())).build();

	public final AppAction preferencesAction = AppActionBuilder.create().name(CompoundFileMessages.preferencesActionName$)
		.icon("/graphics/icons/common/24x24/preferences.png").build();

	public final AppAction importAction = AppActionBuilder.create().name(CompoundFileMessages.importActionName$)
		.icon("/graphics/icons/common/24x24/import.png").build();

	public final AppAction exportAction = AppActionBuilder.create().name(CompoundFileMessages.exportActionName$)
		.icon("/graphics/icons/common/24x24/export.png").build();

	protected EditorActions(AbstractEditor editor)
	{
		this.editor = editor;
		// Import, Export and Preferences stay disabled until a subclass enables them. Undo and
		// Redo stay disabled until the history has steps.
		preferencesAction.setEnabled(false);
		importAction.setEnabled(false);
		exportAction.setEnabled(false);
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);
		editor.getModel().addListener(modelListener);
	}

	public void dispose()
	{
		editor.getModel().removeListener(modelListener);
	}

	private SidebarEvents sidebars()
	{
		return editor.getSidebarEvents();
	}

	/** Runs the last step of a history. */
	private void step(boolean undo)
	{
		// take removes the step from its history. Null means that history is empty.
		Task task = history.take(undo);
		if (task == null)
			return;
		// The actions are updated before the step is queued, so a second click cannot take the
		// same step again.
		updateActions();
		editor.execute(task);
	}

	@Override
	public void commandExecuted(Task task)
	{
		// Called from the task thread, so recording and updating are moved to the graphics thread.
		Checks.run(() -> {
			history.record(task);
			updateActions();
		});
	}

	@Override
	public void clearHistory()
	{
		// Both histories are emptied, leaving Undo and Redo disabled.
		history.clear();
		updateActions();
	}

	/** Enables the actions and names Undo and Redo after the steps they run; on the graphics thread. */
	protected void updateActions()
	{
		// history.show sets the enabled state and the names of both actions from the two
		// histories.
		history.show(undoAction, redoAction);
	}

	@Override
	public AppAction getLeftSidebarAction()
	{
		return leftSidebarAction;
	}

	@Override
	public AppAction getRightSidebarAction()
	{
		return rightSidebarAction;
	}

	@Override
	public AppAction getPreferencesAction()
	{
		return preferencesAction;
	}
}
