/*
 * Wizard page with one radio button per ProfileScope constant. Clicking a button stores its scope
 * in the host model, and refresh selects the button of the model's scope.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.batch.wizard.BatchEditConfig.ProfileScope;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;

import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Wizard page choosing which profiles of each .cnx file the batch changes: the main one, all, the chosen ones, or a
 * new profile added for the result.
 */
public final class ProfileSelectionStep extends ConfigurablePage<BatchEditConfig>
{
	private final ToggleGroup group = new ToggleGroup();

	public ProfileSelectionStep(PageHost<BatchEditConfig> host)
	{
		super("profileSelection", host, "Choose the profiles to change");
		VBox box = new VBox(6);
		for (ProfileScope scope : ProfileScope.values())
			{
				RadioButton button = new RadioButton(label(scope));
				// The scope kept as user data is how refresh finds the button for the model's
				// value.
				button.setUserData(scope);
				button.setToggleGroup(group);
				button.setOnAction(e -> getHost().getModel().setScope(scope));
				box.getChildren().add(button);
			}
		getChildren().add(box);
	}

	private static String label(ProfileScope scope)
	{
		switch (scope)
			{
				case MAIN:
					return "The main profile";
				case ALL:
					return "All profiles";
				case SPECIFIC:
					return "The chosen profiles";
				// Any constant other than MAIN, ALL and SPECIFIC gets this label.
				default:
					return "A new profile";
			}
	}

	@Override
	protected void refresh()
	{
		ProfileScope scope = getHost().getModel().getScope();
		// Enum constants compare by identity. If no button matches, for example when the scope is
		// null, the current selection is left as it is.
		group.getToggles().stream().filter(t -> t.getUserData() == scope).findFirst().ifPresent(t -> t.setSelected(true));
	}
}
