package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Asks the user to confirm that the batch overwrites the chosen .cnx files; the wizard goes on only when confirmed.
 */
final class ConfirmStep extends ConfigurablePage<BatchEditConfig>
{
	private final CheckBox confirm = new CheckBox("I understand that the chosen files will be overwritten");

	ConfirmStep(PageHost<BatchEditConfig> host)
	{
		super("confirm", host, "Confirm");
		Label text = new Label("The batch writes its results into the chosen .cnx files. Keep a copy of them if you "
			+ "may need the current profiles again.");
		text.setWrapText(true);
		// Validity follows every click on the box, so the wizard can go on only while it is
		// ticked.
		confirm.setOnAction(e -> setValid(confirm.isSelected()));
		getChildren().add(new VBox(8, text, confirm));
	}

	@Override
	protected void refresh()
	{
		// Re-reads the box each time the page shows, so a page left and entered again still needs
		// the box ticked.
		setValid(confirm.isSelected());
	}
}
