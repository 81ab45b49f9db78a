package bratenia.ccma.autofitreseditor;

import bratenia.ccma.application.documents.sources.FileDocumentSource;
import bratenia.ccma.restraints.controller.commands.ClearRestraintsAction;
import bratenia.ccma.restraints.controller.commands.DeleteResultsCommand;
import bratenia.ccma.restraints.controller.commands.ImportMetaProfileTask;
import bratenia.ccma.restraints.controller.commands.PadBoundsTask;
import bratenia.ccma.restraints.io.ClearRestraintsTask;
import bratenia.ccma.restraints.io.OpenRestraintsTask;
import bratenia.ccma.restraints.io.SaveRestraintsTask;
import bratenia.ccma.profile.ProfileSession;
import bratenia.ccma.core.editor.component.EditorActions;
import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.common.ui.action.core.AppActionBuilder;

import javafx.event.ActionEvent;

/**
 * Command set for the restraints editor.
 * <p>
 * Exposes Actions defined for the UI and the logic they execute.
 */
public final class ResEditorActions extends EditorActions
{
    /**
     * The action fields are initialised before the constructor body assigns this field. Their
     * handlers read owner only when fired, so they must not call into it earlier.
     */
    private AutofitResEditor owner = null;

//  --------------------------------------------------------------------------
//  Exposed Actions
//  --------------------------------------------------------------------------
    // File Menu
    public final AppAction newAction = AppActionBuilder.create()
            .name(ResEditorMessages.openRestraintsNewActionName$)
            .icon("/graphics/icons/common/24x24/new.png")
            .hotKey(ResEditorMessages.openRestraintsNewActionHotKey$)
            .onAction(event -> onNew(event))
            .build();
    public final AppAction openAction = AppActionBuilder.create()
        .name(ResEditorMessages.openRestraintsOpenActionName$)
        .icon("/graphics/icons/common/24x24/open.png")
        .hotKey(ResEditorMessages.openRestraintsOpenActionHotKey$)
        .onAction(event -> onOpen(event))
        .build();
    public final AppAction saveAction = AppActionBuilder.create()
        .name(ResEditorMessages.saveRestraintsSaveActionName$)
        .icon("/graphics/icons/common/24x24/save.png")
        .hotKey(ResEditorMessages.saveRestraintsSaveActionHotKey$)
        .onAction(event -> onSave(event))
        .build();
    public final AppAction saveAsAction = AppActionBuilder.create()
        .name(ResEditorMessages.saveRestraintsSaveAsActionName$)
        .icon("/graphics/icons/common/24x24/save.as.png")
        .onAction(event -> onSaveAs(event))
        .build();
    public final AppAction exitAction = AppActionBuilder.create()
        .name(ResEditorMessages.exitRefEditorActionName$)
        .icon("/graphics/icons/common/24x24/exit.png")
        .onAction(event -> onExit(event))
        .build();
    public final AppAction importAction = AppActionBuilder.create()
            .name(ResEditorMessages.importFromAnotherFile$)
            .icon("/graphics/icons/common/24x24/import.png")
            .onAction(event -> onImport(event))
            .build();
    public final AppAction closeAction = AppActionBuilder.create()
            .name(ResEditorMessages.closeResEditorDocumentActionName$)
            .icon("/graphics/icons/common/24x24/folder.closed.png")
            .hotKey(ResEditorMessages.closeResEditorDocumentActionHotKey$)
            .onAction(event -> onClose(event))
            .build();

    /**
     * This hot key is a literal, not taken from the message bundle. In JavaFX "shortcut" means Cmd
     * on macOS and Ctrl elsewhere.
     */
    public final AppAction deleteAction = AppActionBuilder.create()
        .name(ResEditorMessages.deleteSelectionPosResTable$)
        .icon("/graphics/icons/common/24x24/delete2.png")
        .hotKey("shortcut+D")
        .onAction(event -> onDelete(event))
        .build();
    public final AppAction padAction = AppActionBuilder.create()
        .name(ResEditorMessages.padPosResBounds$)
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
	public void updateActions()
	{
		// The base class state is updated first; the actions below are then set from this editor's
		// model.
		super.updateActions();

		ProfileSession model = owner.getModel();
		boolean hasMetaProfile = model.hasMetaProfile();
		// A read-only profile can be neither saved nor saved under a new name.
		boolean canBeSaved = !model.isReadOnly();
		boolean documentIsDirty = model.isDirty();

		newAction.setEnabled(hasMetaProfile);
		openAction.setEnabled(hasMetaProfile);
		// Save needs a meta profile, a writable document and unsaved changes. Save As drops the
		// dirty test, so a clean document can still be written under a new name.
		saveAction.setEnabled(hasMetaProfile && canBeSaved && documentIsDirty);
		saveAsAction.setEnabled(hasMetaProfile && canBeSaved);
		importAction.setEnabled(hasMetaProfile);
		// requestExit fires this same action.
		exitAction.setEnabled(hasMetaProfile);

		// Delete and pad work on the table selection, so they stay off while nothing is selected.
		// The editor's selection listener calls this method on every change.
		boolean hasSelection = owner.getResultsTable().getSelectionModel().getSelectedItems().size() > 0;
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
        owner.execute(DeleteResultsCommand.fromSelection(owner));
    }

    /**
     * Respond to the close case.
     * @param event {@link ActionEvent} Controlling close event.
     */
    @SuppressWarnings("unused")
    private void onClose(final ActionEvent event)
    {
        owner.execute(new ClearRestraintsTask(owner, true));
    }

    /**
     * Respond to the import case.
     * @param event {@link ActionEvent} Controlling import event.
     */
    @SuppressWarnings("unused")
    private void onImport(final ActionEvent event)
    {
        owner.execute(new ImportMetaProfileTask(owner));
    }


	/**
	 * Respond to the exit case.
	 * @param event {@link ActionEvent} Controlling exit event.
	 */
	@SuppressWarnings("unused")
	private void onExit(final ActionEvent event)
	{
	    // Exit goes through ClearRestraintsAction, whereas close uses ClearRestraintsTask.
	    owner.execute(new ClearRestraintsAction(owner));
	}

    /**
     * Save the restraints under a new name.
     * @param event {@link ActionEvent} Controlling save as event.
     */
    @SuppressWarnings("unused")
    private void onSaveAs(final ActionEvent event)
    {
        // The flag tells Save As (true) apart from Save (false).
        owner.execute(new SaveRestraintsTask(owner, true));
    }

    /**
     * Save the restraints.
     * @param event {@link ActionEvent} Controlling save event.
     */
    @SuppressWarnings("unused")
    private void onSave(final ActionEvent event)
    {
        owner.execute(new SaveRestraintsTask(owner, false));
    }

    /**
     * Open a restraints file.
     * @param event {@link ActionEvent} Controlling open event.
     */
    @SuppressWarnings("unused")
    private void onOpen(final ActionEvent event)
    {
        // Starts from a FileDocumentSource without a path, whereas the recent-files menu passes
        // one.
        owner.execute(new OpenRestraintsTask(owner, new FileDocumentSource()));
    }

    /**
     * Create a new document.
     * @param event {@link ActionEvent} Controlling new event.
     */
    @SuppressWarnings("unused")
    private void onNew(final ActionEvent event)
    {
        // A new document comes from the factory rather than from the open-file constructor.
        owner.execute(OpenRestraintsTask.create(owner));
    }
}
