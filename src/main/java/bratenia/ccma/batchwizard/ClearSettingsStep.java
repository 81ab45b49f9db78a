/*
 * Builds a radio group with an "All effects" button plus one button per ProcessingEffect value,
 * and writes the choice into the wizard model as the clear effect, where null means all effects.
 * The constructor sets the model to null so it agrees with the preselected button, and refresh
 * reads the model back to reselect the matching button.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.app.ProcessingEffect;

import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Batch process wizard page choosing which processing effects the clear step removes: all, or one.
 */
final class ClearSettingsStep extends WizardStep
{
	private final ToggleGroup group = new ToggleGroup();

	ClearSettingsStep(BatchProcessWizard host)
	{
		super("clearSettingsStep", host, "Clear processing effects");
		host.getModel().setClearEffect(null);
		RadioButton all = new RadioButton("All effects");
		all.setToggleGroup(group);
		all.setSelected(true);
		all.setOnAction(e -> host.getModel().setClearEffect(null));
		VBox content = new VBox(6, all);
		for (ProcessingEffect effect : ProcessingEffect.values())
			{
				RadioButton one = new RadioButton(effect.getLabel());
				one.setToggleGroup(group);
				one.setUserData(effect);
				one.setOnAction(e -> host.getModel().setClearEffect(effect));
				content.getChildren().add(one);
			}
		getChildren().add(content);
	}

	@Override
	protected void refresh()
	{
		ProcessingEffect effect = getHost().getModel().getClearEffect();
		// The "All effects" button never gets user data, so its user data is null and a null clear
		// effect selects it. The other buttons are compared by reference with the effect stored on
		// them.
		group.getToggles().forEach(t -> t.setSelected(t.getUserData() == effect));
	}
}
