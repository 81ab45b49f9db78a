/*
 * Undoable command that sets the lower or upper bound of one result entry in place, then calls the
 * view's refresh callback. The constructor checks the bound type and builds fixed English undo and
 * redo labels from the entry key's cluster name and index. run writes the new value only when it
 * differs from the current one, records the value it replaces, and marks the task cancelled when
 * nothing changed. createUndoTask returns a command on the same entry and bound type, with the
 * recorded old value as its new value and the invert flag flipped.
 */
package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.ui.controls.Refreshable;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.ui.results.ResultsTable.BoundType;
import bratenia.utils.Equality;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;

import java.util.Map.Entry;

/**
 * Command used to change the lower or upper bound of a result
 *
 */
public final class ChangeBoundCommand extends BackgroundTask {

	/** Callback to update the view */
	private Refreshable<Entry<AlignmentSpec, Profile>> refreshable;

	/** State that will be changed */
	private final BoundType boundType;

    /** Old value of the state we are changing */
    private Object oldValue;

    /** The new value */
    private final Object newValue;

    /**
     * The Profile inside this entry is changed directly. The entry's key supplies the name and
     * index used in the labels.
     */
    private Entry<AlignmentSpec, Profile> entry;

	/**
	 *  Constructor
	 *
	 * @param refreshable : information to update the view
	 * @param boundType : which bound to change
	 * @param newValue : change we want to enforce
	 */
	public ChangeBoundCommand(Refreshable<Entry<AlignmentSpec, Profile>>refreshable, Entry<AlignmentSpec, Profile>entry, BoundType boundType,
				Object newValue) {
		// entry must be non-null: only boundType is null-checked, and the entry key is read
		// straight away.
		this(refreshable, entry, boundType, newValue, false);
	}

	/**
	 * Construct
	 */
	private ChangeBoundCommand(Refreshable<Entry<AlignmentSpec, Profile>> refreshable, Entry<AlignmentSpec, Profile> entry,
				BoundType boundType, Object newValue, boolean invert) {
        super(true, true, invert);

		Preconditions.checkNotNull(boundType);
		this.refreshable = refreshable;
        this.boundType = boundType;
        this.newValue = newValue;
        this.entry = entry;

        // Example: cluster name X, index 3 and LOWERBOUND give "Undo change lowerbound for X 3".
        String compoundName = this.entry.getKey().getClusterKey().getName();
        int resultNumber = this.entry.getKey().getIndex();

        // Create undo/redo message
        switch (this.boundType) {
            case LOWERBOUND: {
            	setUndoMenuName("Undo change lowerbound for " +compoundName + " " +resultNumber);
            	setRedoMenuName("Redo change lowerbound for " +compoundName + " " +resultNumber);
                break;
            }
            case UPPERBOUND: {
            	setUndoMenuName("Undo change upperbound for " +compoundName + " " +resultNumber);
            	setRedoMenuName("Redo change upperbound for " +compoundName + " " +resultNumber);
                break;
            }
            // Any bound type other than these two fails at construction, before the command can
            // run.
            default: {
                throw new IllegalStateException("unhandled state property!");
            }
        }

    }

	@Override
	public void run() {
		super.run();
        boolean changed = false;
        switch (this.boundType) {
            case LOWERBOUND: {
                // newValue must be null or a Double, otherwise IllegalArgumentException. The cast
                // below relies on this check.
                Preconditions.checkArgument(newValue == null || newValue instanceof Double);

                // Only a differing value leads to a write and a refresh. An equal value leaves
                // changed false.
                if (!Equality.equal(entry.getValue().lowerBound().getValue(), newValue)) {
                    changed = true;
                    // The old value is captured before the setter overwrites it. oldValue is set
                    // only on a run that changes the bound.
                    oldValue = entry.getValue().lowerBound().getValue();
                    entry.getValue().setLowerBound((Double) newValue);
                    refreshable.refresh();
                }
                break;
            }
            case UPPERBOUND: {
                Preconditions.checkArgument(newValue == null || newValue instanceof Double);
                if (!Equality.equal(entry.getValue().upperBound().getValue(), newValue)) {
                    changed = true;
                    oldValue = entry.getValue().upperBound().getValue();
                    entry.getValue().setUpperBound((Double) newValue);
                    refreshable.refresh();
                }
                break;
            }
            default: {
                throw new IllegalStateException("unhandled state property!");
            }
        }
        // A run that changes nothing is reported as cancelled.
        setCancelled(!changed);
	}

	@Override
	public Task createUndoTask() {
		// Running this command records the then-current value as its own oldValue, which in turn
		// gives the redo value.
		return new ChangeBoundCommand(refreshable, entry, boundType, oldValue, !isPersistent());
	}

}
