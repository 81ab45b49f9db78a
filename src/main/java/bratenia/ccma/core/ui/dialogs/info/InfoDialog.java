package bratenia.ccma.core.ui.dialogs.info;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.utils.checks.Checks;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * An information dialog (a program's welcome) with a "Show this at start" box kept in a preference: while the
 * preference is off the dialog is not shown.
 */
public class InfoDialog
{
	private final ContextHolder owner;
	private final String text;
	private final String title;
	private final boolean modal;
	private final String prefKey;

	/**
	 * @param owner whose window owns the dialog
	 * @param text the message
	 * @param title the title, or null for the owner window's
	 * @param modal whether the dialog blocks its program
	 * @param prefKey the boolean preference whether to show the dialog, or null to always show it
	 */
	public InfoDialog(ContextHolder owner, String text, String title, boolean modal, String prefKey)
	{
		this.owner = owner;
		this.text = text;
		this.title = title;
		this.modal = modal;
		this.prefKey = prefKey;
	}

	/** Shows the dialog, unless its preference is off, and waits until it is closed. */
	public void showDialog()
	{
		// While the preference is off, nothing is built or shown.
		if (prefKey != null && !Config.getBoolean(prefKey))
			return;
		Checks.run(() -> {
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(owner.getWindowHolder());
			// Window-modal blocks only the owner window, not the whole application.
			dialog.initModality(modal ? Modality.WINDOW_MODAL : Modality.NONE);
			// Without a title the owner window's is taken, or an empty one when there is no
			// window.
			dialog.setTitle(title != null ? title : owner.getWindowHolder() == null ? "" : owner.getWindowHolder().getTitle());
			Label message = new Label(text);
			message.setWrapText(true);
			// Long text wraps at 480 pixels rather than widening the dialog.
			message.setMaxWidth(480);
			VBox content = new VBox(12, message);
			CheckBox again = new CheckBox(CompoundFileMessages.showAtStartText$);
			// The box starts ticked, as the dialog is only shown while the preference is on.
			again.setSelected(true);
			// Without a preference key nothing could store the answer, so the box is left out.
			if (prefKey != null)
				content.getChildren().add(again);
			dialog.getDialogPane().setContent(content);
			dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
			// Waits until the dialog is closed; only then is the box read.
			dialog.showAndWait();
			// Only unticking writes anything: a ticked box leaves the preference as it was.
			if (prefKey != null && !again.isSelected())
				Config.put(prefKey, false);
		});
	}
}
