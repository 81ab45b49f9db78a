/*
 * Undoable command that shifts both bounds of a list of result entries by fixed amounts, writing
 * new Profile objects into the results table's item map. The constructor stores the entries and
 * the padding and picks undo and redo labels from key counts per cluster name. run uses factor -1
 * when isPersistent() is true and +1 otherwise. It computes each new Profile from the entry's
 * stored Profile, not from the map's current value, puts them all in, and marks the model dirty.
 * createUndoTask reuses the same entries and padding with the flag flipped.
 */
package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javafx.collections.ObservableMap;

/** Pads lowerbound and upperbound of one or several results. */
public final class PadBoundsCommand extends BackgroundTask {
	private AutofitResEditor editor;
	private ArrayList<Entry< AlignmentSpec, Profile>> entries;
	/**
	 * Index 0 pads the lower bound and index 1 the upper bound. Both must be present and non-null,
	 * because they are unboxed in run.
	 */
	Double[] padding;

	/**
	 * Public constructor
	 *
	 * @param editor : the restraints editor
	 * @param entries : results whose bounds are padded
	 * @param padding : padding for the lower and the upper bound
	 */
	public PadBoundsCommand(AutofitResEditor editor, ArrayList<Entry<AlignmentSpec, Profile>> entries, final Double[] padding) {
		this(editor, entries, padding, false);
	}

	private PadBoundsCommand(AutofitResEditor resEditor, ArrayList<Entry< AlignmentSpec, Profile>> list, final Double[] padding, boolean invert) {
		super(true, true, invert);

		Preconditions.checkNotNull(resEditor);
		editor = resEditor;
		entries = list;
		this.padding = padding;
		// The last of any duplicate keys wins, so each result is counted once in the labels.
		Map<AlignmentSpec, Profile> compoundResultsMap = entries.stream()
				.collect(Collectors.toMap(Entry::getKey, Entry::getValue, (u, v) -> v));
		Map<String, List<Entry<AlignmentSpec, Profile>>> compoundNumResults = compoundResultsMap.entrySet().stream()
				.collect(Collectors.groupingBy(e -> e.getKey().getClusterKey().getName()));
		if(compoundNumResults.size() == 1) {
			String compound = compoundNumResults.entrySet().stream().findFirst().orElse(null).getKey();
			int res = compoundNumResults.get(compound).size();
			if(res == 1) {
				setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoPaddingOneCompound$, compound));
				setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoPaddingOneCompound$, compound));
			} else {
				setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoPaddingSeveralForOneCompound$, res, compound));
				setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoPaddingSeveralForOneCompound$, res, compound));
			}
		} else {
			int totalRes = compoundResultsMap.size();
			int totalCompounds = compoundNumResults.size();
			setUndoMenuName(ResEditorMessages.printf(ResEditorMessages.undoPaddingSeveralCompounds$, totalRes, totalCompounds));
			setRedoMenuName(ResEditorMessages.printf(ResEditorMessages.redoPaddingSeveralCompounds$, totalRes, totalCompounds));
		}
	}

	@Override
	public void run() {
		super.run();
		final ObservableMap<AlignmentSpec, Profile> map = editor.getResultsTable().getItemMap();

		// Example: lower 1.0, upper 2.0 and padding {0.5, 0.25}. Factor 1 gives 1.5 and 2.25, and
		// factor -1 gives 0.5 and 1.75.
		double factor = isPersistent() ? -1.0 : 1.0;

		// This toMap has no merge function, so duplicate keys in entries throw
		// IllegalStateException.
		map.putAll(entries.stream().collect(
				Collectors.toMap(
						e -> e.getKey(),
						e -> new Profile(
								e.getValue().lowerBound().getValue() + factor * padding[0],
								e.getValue().upperBound().getValue() + factor * padding[1])
				)));
		editor.getModel().setDirty(true);
	}

	@Override
	public Task createUndoTask() {
		return new PadBoundsCommand(editor, entries, padding, !isPersistent());
	}
}
