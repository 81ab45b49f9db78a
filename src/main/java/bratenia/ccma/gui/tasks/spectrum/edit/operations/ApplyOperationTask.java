package bratenia.ccma.gui.tasks.spectrum.edit.operations;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.gui.Messages;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.Strings2;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import java.util.List;

/**
 * Applies a processing operation to the Processor's spectrum and records it among the spectrum's operations. Its
 * undo task puts back the spectrum's data, FID and operations as they were before.
 */
public final class ApplyOperationTask extends BackgroundTask
{
	private final ProcessorContext owner;
	private final Action operation;
	private final int index;
	private final Spectrum restore;
	private Spectrum before;

	/**
	 * @param owner the Processor window whose spectrum is processed
	 * @param operation the operation
	 * @param index the place of the operation among the spectrum's operations, negative to add it last
	 */
	public ApplyOperationTask(ProcessorContext owner, Action operation, int index)
	{
		// restore is null here, so run applies the operation. Only createUndoTask passes a
		// snapshot, which makes run restore instead.
		this(owner, operation, index, null);
		setUndoMenuName(Strings2.format(Messages.applyOperationUndoName$, operation));
		setRedoMenuName(Strings2.format(Messages.applyOperationRedoName$, operation));
	}

	private ApplyOperationTask(ProcessorContext owner, Action operation, int index, Spectrum restore)
	{
		super(false, true);
		this.owner = owner;
		this.operation = operation;
		this.index = index;
		this.restore = restore;
	}

	@Override
	public void run()
	{
		super.run();
		Spectrum spectrum = owner.getDocument().getSpectrum();
		if (spectrum == null)
		{
			// No spectrum: nothing is applied or recorded, and the task counts as cancelled.
			setCancelled(true);
			return;
		}
		// Snapshot taken before any change. createUndoTask hands it to the undo task as its
		// restore.
		before = new Spectrum(spectrum);
		List<Action> operations = spectrum.getActions();
		if (restore != null)
		{
			// The spectrum gets clones, not the snapshot's own FID and data objects. The operation
			// list is replaced as a whole.
			spectrum.setFid(restore.getFid().clone());
			spectrum.setData(restore.getData().clone());
			operations.clear();
			operations.addAll(restore.getActions());
		}
		else
		{
			operation.apply(spectrum);
			if (operation.isEmpty())
			{
				// the operation left the spectrum as it was: nothing to record or undo
				setCancelled(true);
				owner.showStatus(null);
				return;
			}
			// A negative index appends; otherwise the operation is inserted there and later ones
			// shift up. For example, index 2 in a list of 5 places it third.
			operations.add(index < 0 ? operations.size() : index, operation);
		}
		// Reached only when the spectrum changed, either by a restore or by a recorded operation.
		owner.setModified(true);
		owner.showStatus(null);
	}

	@Override
	public Task createUndoTask()
	{
		ApplyOperationTask undo = new ApplyOperationTask(owner, operation, index, before);
		// The undo task's persistence is always the opposite of this task's.
		undo.setPersistent(!isPersistent());
		undo.setUndoMenuName(getUndoMenuName());
		undo.setRedoMenuName(getRedoMenuName());
		return undo;
	}
}
