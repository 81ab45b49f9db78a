package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;
import bratenia.utils.checks.Checks;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import javafx.scene.control.TextInputDialog;

/**
 * What the Profiler's edits of the selected compounds share: the selection, an undoable edit of each
 * selected compound's profile entry, and the dialog asking for a number.
 */
public final class SelectionEdits
{
	private SelectionEdits()
	{
	}

	/**
	 * @return the selected compounds
	 * @throws IllegalStateException if none is selected
	 */
	public static Set<ClusterKey> selected(BatchContext host)
	{
		Set<ClusterKey> keys = host.getMetadata().getSelectedKeys();
		// An empty selection throws, which cancels the edit before anything changes.
		if (keys.isEmpty())
			throw new IllegalStateException(ProfilerMessages.nothingSelectedText$);
		return keys;
	}

	/**
	 * @param name the action's name (singular|plural), shown for undo
	 * @param edit changes the main profile's entry of one selected compound
	 * @return an undoable edit of each selected compound of the main profile
	 */
	public static ProfileEdit each(BatchContext host, String name, BiConsumer<MetaProfile, ClusterKey> edit)
	{
		return new ProfileEdit(host, ActionStrings.pluralize(name, true),
			(spectrum, profile) -> selected(host).forEach(key -> edit.accept(profile, key)));
	}

	/** @return an undoable change of the annotations of each selected compound */
	public static ProfileEdit annotate(BatchContext host, String name, UnaryOperator<Annotations> change)
	{
		// Each compound's current annotations are passed through the change, so only the fields
		// the change touches differ.
		return each(host, name, (profile, key) -> profile.setAnnotations(key, change.apply(profile.getAnnotations(key))));
	}

	/** Multiplies a compound's concentration by the factor unless it is locked or unknown. */
	public static void scale(MetaProfile profile, ClusterKey key, double factor)
	{
		Classification state = profile.getState(key);
		// Unknown states stay unknown, and locked ones are not changed.
		if (!state.isUnknown() && !profile.getAnnotations(key).isLocked())
			profile.setState(key, Classification.of(state.getValue() * factor, state.isAutomatic(), false));
	}

	/**
	 * Asks for a positive number.
	 *
	 * @return the number, or null if the user cancelled
	 * @throws IllegalArgumentException if the answer is not a positive number
	 */
	public static Double askNumber(BatchContext host, String title, String text, double initial)
	{
		// The array carries the answer out of the dialog lambda.
		String[] answer = new String[1];
		Checks.run(() ->
		{
			TextInputDialog dialog = new TextInputDialog(Double.toString(initial));
			dialog.initOwner(host.getWindow());
			dialog.setTitle(title);
			dialog.setHeaderText(null);
			dialog.setContentText(text);
			// Cancel or closing the dialog gives null.
			answer[0] = dialog.showAndWait().orElse(null);
		});
		if (answer[0] == null)
			return null;
		try
		{
			// Surrounding spaces are allowed; for example, " 2.5 " gives 2.5.
			double value = Double.parseDouble(answer[0].trim());
			// This rejects zero, negative numbers, "NaN" and "Infinity".
			if (value > 0 && Double.isFinite(value))
				return value;
		}
		catch (NumberFormatException e)
		{
			// refused below
		}
		// Text that does not parse and numbers out of range get the same error, quoting the raw
		// text.
		throw new IllegalArgumentException(ProfilerMessages.printf(ProfilerMessages.notNumberText$, answer[0]));
	}
}
