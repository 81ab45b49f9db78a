package bratenia.ccma.common.ui.dialogs.welcome;

import bratenia.ccma.application.data.samples.SampleArgs;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.common.actions.base.SampleAction;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.utils.checks.Checks;

import java.util.Map;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * A program's welcome dialog: a text, and a link that opens a sample document when the licence allows
 * samples, and a check box to show the dialog at the next start.
 */
public abstract class SampleDialogBase
{
	/** A sample the dialog offers: its link text and resource name, and the action that opens it. */
	public abstract static class Option
	{
		private final String text;
		private final String sample;
		private final String title;

		/**
		 * @param text the link text
		 * @param sample the sample's resource name under /samples/
		 * @param title the dialog title, blank for the window's
		 */
		protected Option(String text, String sample, String title)
		{
			this.text = text;
			this.sample = sample;
			this.title = title;
		}

		protected abstract SampleAction createAction(ContextHolder contextHolder, Map<String, Object> inputs);
	}

	private final ContextHolder owner;
	private final String text;
	private final Option option;
	private final boolean sampleEnabled;
	private final String prefKey;

	/**
	 * @param owner the window
	 * @param text the welcome text; a {@code %s} in it is replaced by nothing (the link follows the text)
	 * @param option the sample offered
	 * @param sampleEnabled whether the licence allows opening the sample
	 * @param prefKey the preference saying whether to show the dialog
	 */
	protected SampleDialogBase(ContextHolder owner, String text, Option option, boolean sampleEnabled, String prefKey)
	{
		this.owner = owner;
		// Removes the %s because the link is its own control placed after the text.
		this.text = text.replace("%s", "");
		this.option = option;
		this.sampleEnabled = sampleEnabled;
		this.prefKey = prefKey;
	}

	/** Shows the dialog unless the user turned it off; opens the sample if its link is used. */
	public void show()
	{
		// Once the user clears the check box, the preference is false and the dialog is not shown
		// again.
		if (!Config.getBoolean(prefKey))
		{
			return;
		}
		Checks.run(() ->
		{
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(owner.getWindowHolder());
			dialog.initModality(Modality.WINDOW_MODAL);
			// The option's title must not be null; a blank title falls back to the window's title.
			dialog.setTitle(option.title.isBlank() ? owner.getWindowHolder().getTitle() : option.title);
			Label message = new Label(text);
			message.setWrapText(true);
			message.setMaxWidth(480);
			Hyperlink sample = new Hyperlink(option.text);
			// Without the licence, the link is still shown but cannot be used.
			sample.setDisable(!sampleEnabled);
			sample.setOnAction(event ->
			{
				// Closing first fires onHidden, so the check box choice is saved before the sample
				// opens.
				dialog.close();
				// The sample's resource name goes to the action under SampleArgs.SAMPLE.
				option.createAction(owner, Map.of(SampleArgs.SAMPLE, option.sample)).run();
			});
			CheckBox again = new CheckBox(CompoundFileMessages.showAtStartText$);
			// Starts checked. Only clearing it writes the preference; leaving it checked writes
			// nothing.
			again.setSelected(true);
			dialog.getDialogPane().setContent(new VBox(12, message, sample, again));
			dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
			dialog.setOnHidden(event ->
			{
				if (!again.isSelected())
				{
					Config.put(prefKey, false);
				}
			});
			// show, not showAndWait: this returns at once and the link and close work from events.
			dialog.show();
		});
	}
}
