/*
 * Undoable command that removes a list of result entries from the results table's item map and
 * puts them back again. The constructor clears the table selection, keeps the list, and picks undo
 * and redo labels by counting distinct keys per cluster key name. run branches on isPersistent():
 * when it is false each entry's key is removed, and when it is true all entries are put back.
 * createUndoTask builds a command over the same list with the flag flipped and copies the labels.
 * fromSelection copies the selected rows before the constructor clears the selection.
 */
package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public final class DeleteResultsCommand extends BackgroundTask {
	AutofitResEditor editor;
	/**
	 * Holds each removed key with its Profile, which is what the put-back branch restores.
	 */
	private ArrayList<Entry< AlignmentSpec, Profile>> entries;

	public DeleteResultsCommand(AutofitResEditor resEditor, ArrayList<Entry< AlignmentSpec, Profile>> list) {
		this(resEditor, list, false);
	}

	private DeleteResultsCommand(AutofitResEditor resEditor, ArrayList<Entry< AlignmentSpec, Profile>> list, boolean invert) {
		super(false, true, invert);
		editor = resEditor;
		// Runs on every construction, including the undo command's.
		editor.getResultsTable().getSelectionModel().clearSelection();
		entries = list;
		// The merge function keeps the last of any duplicate keys, so each key is counted once.
		// Example: [A1, A1, B2] becomes {A1, B2}, grouped as A:1 and B:1, which gives the
		// several-results labels with 2 results and 2 compounds.
		Map<AlignmentSpec, Profile> compoundResultsMap = entries.stream()
				.collect(Collectors.toMap(Entry::getKey, Entry::getValue, (u, v) -> v));
		Map<String, List<Entry<AlignmentSpec, Profile>>> compoundNumResults = compoundResultsMap.entrySet().stream()
				.collect(Collectors.groupingBy(e -> e.getKey().getClusterKey().getName()));
		// An empty list gives no groups and falls to the else branch, with totals 0 and 0.
		if(compoundNumResults.size() == 1) {
			String compound = compoundNumResults.entrySet().stream().findFirst().orElse(null).getKey();
			int res = compoundNumResults.get(compound).size();
			if(res == 1) {
				setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoDeleteResForOneCompound$, compound));
				setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoDeleteResForOneCompound$, compound));
			} else {
				setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoDeleteSeveralResForOneCompound$, res, compound));
				setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoDeleteSeveralResForOneCompound$, res, compound));
			}
		} else {
			int totalRes = compoundResultsMap.size();
			int totalCompounds = compoundNumResults.size();
			setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoDeleteSeveralRes$, totalRes, totalCompounds));
			setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoDeleteSeveralRes$, totalRes, totalCompounds));
		}
	}

	@Override
	public void run() {
		super.run();
		final ObservableMap<AlignmentSpec, Profile> map = editor.getResultsTable().getItemMap();
		if(isPersistent()) {
			// This toMap has no merge function, so keys in entries must be distinct here, or it
			// throws IllegalStateException.
			Checks.run(() -> map.putAll(entries.stream().collect(Collectors.toMap(Entry::getKey, Entry::getValue))));
		} else {
			Checks.run(() -> entries.forEach(entry -> map.remove(entry.getKey())));
		}
	}

	@Override
	public Task createUndoTask() {
		DeleteResultsCommand result = new DeleteResultsCommand(editor, entries, !isPersistent());
		result.setUndoMenuName(getUndoMenuName());
		result.setRedoMenuName(getRedoMenuName());
		return result;
	}

    public static DeleteResultsCommand fromSelection(AutofitResEditor editor) {
        Preconditions.checkNotNull(editor);
        final ObservableList<Entry<AlignmentSpec, Profile>> selectedItems = editor.getResultsTable().getSelectionModel().getSelectedItems();
        final ArrayList<Entry<AlignmentSpec, Profile>> entries = new ArrayList<>();
        // Pairs are copied out because the constructor's clearSelection empties the live
        // selectedItems list. Map.entry rejects a null key or value.
        selectedItems.forEach(s -> entries.add(Map.entry(s.getKey(), s.getValue())));
        return new DeleteResultsCommand(editor, entries);
    }
}
