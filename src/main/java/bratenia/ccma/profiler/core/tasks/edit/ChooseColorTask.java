/*
 * Asks the user for a colour and sets it on the annotations of every selected compound as one
 * undoable edit, through AskedEdit. The public constructor passes no colour, so AskedEdit's run
 * calls ask, and a null answer cancels the task.
 */
package bratenia.ccma.profiler.core.tasks.edit;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;

/**
 * Assigns a colour, chosen in a colour picking dialog, to the selected compounds, undoably.
 */
public final class ChooseColorTask extends AskedEdit<Color>
{
	public ChooseColorTask(BatchContext host)
	{
		this(host, null);
	}

	/** @param color the colour to assign; null to ask for it */
	ChooseColorTask(BatchContext host, Color color)
	{
		super(host, ActionStrings.adjustColorsAssignActionName$, color,
			(profile, key, value) -> profile.setAnnotations(key, profile.getAnnotations(key).withColor(value)));
	}

	@Override
	protected Color ask(BatchContext host)
	{
		MetaProfile profile = host.getMetadata().getMetaProfile();
		Color current = profile == null ? null : profile.getAnnotations(host.getMetadata().getActiveKey()).getColor();
		// This one-element array carries the picker's value out of the lambda, which may only
		// capture effectively final locals; it stays null unless OK is pressed.
		Color[] chosen = new Color[1];
		Checks.run(() ->
		{
			ColorPicker picker = new ColorPicker(current == null ? Color.RED : current);
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(host.getWindow());
			dialog.setTitle(ProfilerMessages.chooseColorTitle$);
			dialog.getDialogPane().setContent(picker);
			dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
			// Closing the dialog without a button gives an empty result, which is treated as
			// Cancel.
			if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK)
				chosen[0] = picker.getValue();
		});
		return chosen[0];
	}
}
