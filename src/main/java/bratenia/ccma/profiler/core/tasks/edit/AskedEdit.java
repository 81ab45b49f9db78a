package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An undoable edit of the selected compounds with a value the user is asked for first (unless given); the
 * edit is cancelled if the user cancels.
 *
 * @param <T> the type of the value
 */
abstract class AskedEdit<T> extends ProfileEdit
{
	/** Changes one compound's entry of the main profile with the value. */
	interface Change<T>
	{
		void apply(MetaProfile profile, ClusterKey key, T value);
	}

	private final BatchContext host;
	/**
	 * The edit lambda reads the value from this holder; the value is set in run, after
	 * construction.
	 */
	private final AtomicReference<T> answer;

	AskedEdit(BatchContext host, String name, T preset, Change<T> change)
	{
		// Each task gets its own holder, so a value asked for in one run is never shared with
		// another task.
		this(host, name, new AtomicReference<>(preset), change);
	}

	private AskedEdit(BatchContext host, String name, AtomicReference<T> answer, Change<T> change)
	{
		// The trailing "..." of the menu name is dropped from the undo name.
		super(host, ActionStrings.pluralize(name, true).replace("...", ""),
			(spectrum, profile) -> SelectionEdits.selected(host).forEach(key -> change.apply(profile, key, answer.get())));
		this.host = host;
		this.answer = answer;
	}

	/** @return the value the user chose, or null if cancelled; called off the graphics thread */
	protected abstract T ask(BatchContext host);

	@Override
	public void run()
	{
		// An empty selection throws here, before the user is asked anything.
		SelectionEdits.selected(host);
		// A preset value skips the question.
		if (answer.get() == null)
			answer.set(ask(host));
		if (answer.get() == null)
		{
			setCancelled(true);
			return;
		}
		// The edit runs only once a value is known.
		super.run();
	}
}
