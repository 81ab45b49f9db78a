/*
 * Undoable command that swaps the session's whole profile for a stored copy and names its undo and
 * redo menu entries after the results that the swap adds. The constructor copies the target
 * profile into after. run copies the current profile into before, installs after, and compares the
 * keys of the two profiles to find the added results, grouped by cluster key name. createUndoTask
 * builds a new command whose target is before, with the invert flag flipped, and copies the menu
 * names across, so undo restores the earlier profile under the same labels.
 */
package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.ccma.profile.ProfileSession;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

/** Adds one or several results to the profile. */
public final class AddResultsCommand extends BackgroundTask {
	AutofitResEditor editor;
	/**
	 * Filled in by run and not before, so createUndoTask is only meaningful after run.
	 */
	private final MetaProfile before = new MetaProfile();
	private final MetaProfile after = new MetaProfile();

	/**
	 * Public constructor
	 *
	 * @param editor : the restraints editor
	 * @param profile : profile holding the results once they are added
	 */
	public AddResultsCommand(AutofitResEditor editor, MetaProfile profile) {
		this(editor, profile, false);
	}

	private AddResultsCommand(AutofitResEditor resEditor, MetaProfile profile, boolean invert) {
		super(false, true, invert);
		editor = resEditor;
		// The caller's profile is copied in, so later changes made through that caller's reference
		// do not change the target.
		after.copyFrom(profile);
	}

	@Override
	public void run() {
		super.run();
		Checks.checkThread(false);
		ProfileSession session = editor.getModel();
		before.copyFrom(session.getProfile());
		session.setProfile(after);
		// Works on a HashMap copy, so removing keys below leaves the snapshot untouched. Example:
		// after holds A1, A2 and B1, and before holds A1. Added is then A2 and B1, grouped as
		// {A:[A2], B:[B1]}, which gives the several-compounds labels with totals 2 and 2.
		Map<AlignmentSpec, Profile> added = new HashMap<>(after.snapshot());
		added.keySet().removeAll(before.snapshot().keySet());
		Map<String, List<Entry<AlignmentSpec, Profile>>> compoundNumResults = added.entrySet().stream()
				.collect(Collectors.groupingBy(e -> e.getKey().getClusterKey().getName()));
		if(compoundNumResults.size() == 1) {
			// Safe here because the size check guarantees exactly one group.
			String compound = compoundNumResults.entrySet().stream().findFirst().orElse(null).getKey();
			int res = compoundNumResults.get(compound).size();
			if(res == 1) {
				setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoAddingResForOneCompound$, compound));
				setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoAddingResForOneCompound$, compound));
			} else {
				setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoAddingSeveralResForOneCompound$, res, compound));
				setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoAddingSeveralResForOneCompound$, res, compound));
			}
		} else if (!added.isEmpty()) {
			int totalRes = added.size();
			int totalCompounds = compoundNumResults.size();
			setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoAddingSeveralRes$, totalRes, totalCompounds));
			setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoAddingSeveralRes$, totalRes, totalCompounds));
		}
	}

	@Override
	public Task createUndoTask() {
		// before is passed as the new command's target, and that constructor copies it again.
		AddResultsCommand addResultsCommand = new AddResultsCommand(editor, before, !isPersistent());
		addResultsCommand.setUndoMenuName(getUndoMenuName());
		addResultsCommand.setRedoMenuName(getRedoMenuName());
		return addResultsCommand;
	}
}
