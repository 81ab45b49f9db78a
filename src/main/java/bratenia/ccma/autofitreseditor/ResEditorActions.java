package bratenia.ccma.autofitreseditor;

import bratenia.ccma.application.documents.sources.FileDocumentSource;
import bratenia.ccma.autofitreseditor.controller.tasks.CloseDocumentTask;
import bratenia.ccma.autofitreseditor.controller.tasks.DeleteRestraintsTask;
import bratenia.ccma.autofitreseditor.controller.tasks.ExitTask;
import bratenia.ccma.autofitreseditor.controller.tasks.ImportRestraintsTask;
import bratenia.ccma.autofitreseditor.controller.tasks.PadBoundsTask;
import bratenia.ccma.restraints.io.OpenRestraintsTask;
import bratenia.ccma.restraints.io.SaveRestraintsTask;
import bratenia.ccma.profile.ProfileSession;
import bratenia.ccma.core.editor.component.EditorActions;
import bratenia.ccma.core.ui.action.base.Action;
import bratenia.ccma.core.ui.action.base.ActionBuilder;

import javafx.event.ActionEvent;

/**
 * Command set for the restraints editor.
 * <p>
 * Exposes Actions defined for the UI and the logic they execute.
 */
public final class ResEditorActions extends EditorActions
{
    private AutofitResEditor owner = null;

//  --------------------------------------------------------------------------
//  Exposed Actions
//  --------------------------------------------------------------------------
    // File Menu
    public final Action newAction = ActionBuilder.create()
            .text(ResEditorMessages.openRestraintsNewActionName$)
            .icon("/graphics/icons/common/24x24/new.png")
            .hotKey(ResEditorMessages.openRestraintsNewActionHotKey$)
            .onAction(event -> onNew(event))
            .build();
    public final Action openAction = ActionBuilder.create()
        .text(ResEditorMessages.openRestraintsOpenActionName$)
        .icon("/graphics/icons/common/24x24/open.png")
        .hotKey(ResEditorMessages.openRestraintsOpenActionHotKey$)
        .onAction(event -> onOpen(event))
        .build();
    public final Action saveAction = ActionBuilder.create()
        .text(ResEditorMessages.saveRestraintsSaveActionName$)
        .icon("/graphics/icons/common/24x24/save.png")
        .hotKey(ResEditorMessages.saveRestraintsSaveActionHotKey$)
        .onAction(event -> onSave(event))
        .build();
    public final Action saveAsAction = ActionBuilder.create()
        .text(ResEditorMessages.saveRestraintsSaveAsActionName$)
        .icon("/graphics/icons/common/24x24/save.as.png")
        .onAction(event -> onSaveAs(event))
        .build();
    public final Action exitAction = ActionBuilder.create()
        .text(ResEditorMessages.exitRefEditorActionName$)
        .icon("/graphics/icons/common/24x24/exit.png")
        .onAction(event -> onExit(event))
        .build();
    public final Action importAction = ActionBuilder.create()
            .text(ResEditorMessages.importFromAnotherFile$)
            .icon("/graphics/icons/common/24x24/import.png")
            .onAction(event -> onImport(event))
            .build();
    public final Action closeAction = ActionBuilder.create()
            .text(ResEditorMessages.closeResEditorDocumentActionName$)
            .icon("/graphics/icons/common/24x24/folder.closed.png")
            .hotKey(ResEditorMessages.closeResEditorDocumentActionHotKey$)
            .onAction(event -> onClose(event))
            .build();

    public final Action deleteAction = ActionBuilder.create()
        .text(ResEditorMessages.deleteSelectionPosResTable$)
        .icon("/graphics/icons/common/24x24/delete2.png")
        .hotKey("shortcut+D")
        .onAction(event -> onDelete(event))
        .build();
    public final Action padAction = ActionBuilder.create()
        .text(ResEditorMessages.padPosResBounds$)
        .icon("/graphics/icons/autofitResEditor/24x24/pad.positionRestraints.png")
        .onAction(event -> onPad(event))
        .build();

//  --------------------------------------------------------------------------
//  Constructors
//  --------------------------------------------------------------------------

    /**
     * Create new ResEditorActions instance.
     * @param owner AutofitResEditor for which this controller was created.
     */
    public ResEditorActions(final AutofitResEditor owner)
    {
        super(owner);
        this.owner = owner;
    }

//  --------------------------------------------------------------------------
//  Exposed Overrides/Interfaces
//  --------------------------------------------------------------------------

    /**
	 * Update the enabled state of the actions.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	protected void updateState()
	{
		super.updateState();

		ProfileSession model = owner.getModel();
		boolean hasMetaProfile = model.hasMetaProfile();
		boolean canBeSaved = !model.isReadOnly();
		boolean documentIsDirty = model.isDirty();

		newAction.setEnabled(hasMetaProfile);
		openAction.setEnabled(hasMetaProfile);
		saveAction.setEnabled(hasMetaProfile && canBeSaved && documentIsDirty);
		saveAsAction.setEnabled(hasMetaProfile && canBeSaved);
		importAction.setEnabled(hasMetaProfile);
		exitAction.setEnabled(hasMetaProfile);

		boolean hasSelection = owner.getPanelBuilder().getSelectionModel().getSelectedItems().size() > 0;
		deleteAction.setEnabled(hasMetaProfile && hasSelection);
		padAction.setEnabled(hasMetaProfile && hasSelection);
	}

//  --------------------------------------------------------------------------
//  Private Methods
//  --------------------------------------------------------------------------
    /**
     * Pad the bounds of the selected restraints.
     * @param event {@link ActionEvent} Controlling pad event.
     */
    @SuppressWarnings("unused")
    private void onPad(final ActionEvent event)
    {
        owner.execute(new PadBoundsTask(owner));
    }

    /**
     * Delete the selected restraints.
     * @param event {@link ActionEvent} Controlling delete event.
     */
    @SuppressWarnings("unused")
    private void onDelete(final ActionEvent event)
    {
        owner.execute(DeleteRestraintsTask.create(owner));
    }

    /**
     * Respond to the close case.
     * @param event {@link ActionEvent} Controlling close event.
     */
    @SuppressWarnings("unused")
    private void onClose(final ActionEvent event)
    {
        owner.execute(new CloseDocumentTask(owner, true));
    }

    /**
     * Respond to the import case.
     * @param event {@link ActionEvent} Controlling import event.
     */
    @SuppressWarnings("unused")
    private void onImport(final ActionEvent event)
    {
        owner.execute(new ImportRestraintsTask(owner));
    }


	/**
	 * Respond to the exit case.
	 * @param event {@link ActionEvent} Controlling exit event.
	 */
	@SuppressWarnings("unused")
	private void onExit(final ActionEvent event)
	{
	    owner.execute(new ExitTask(owner));
	}

    /**
     * Save the restraints under a new name.
     * @param event {@link ActionEvent} Controlling save as event.
     */
    @SuppressWarnings("unused")
    private void onSaveAs(final ActionEvent event)
    {
        SaveRestraintsTask task = new SaveRestraintsTask(owner, true);

        owner.execute(task);
    }

    /**
     * Save the restraints.
     * @param event {@link ActionEvent} Controlling save event.
     */
    @SuppressWarnings("unused")
    private void onSave(final ActionEvent event)
    {
        SaveRestraintsTask task = new SaveRestraintsTask(owner, false);

        owner.execute(task);
    }

    /**
     * Open a restraints file.
     * @param event {@link ActionEvent} Controlling open event.
     */
    @SuppressWarnings("unused")
    private void onOpen(final ActionEvent event)
    {
        OpenRestraintsTask task = new OpenRestraintsTask(owner, new FileDocumentSource());

        owner.execute(task);
    }

    /**
     * Create a new document.
     * @param event {@link ActionEvent} Controlling new event.
     */
    @SuppressWarnings("unused")
    private void onNew(final ActionEvent event)
    {
        owner.execute(OpenRestraintsTask.create(owner));
    }
}
