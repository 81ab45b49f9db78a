/*
 * Builds a modal preferences window around the processor page. The page reports its input through
 * the shared ValidationState, and each change reruns update, which refreshes the message and
 * whether OK is enabled.
 */
package bratenia.ccma.ui;

import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.ui.processor.PreferencePanel;
import bratenia.ccma.ui.status.ValidationState;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The preferences dialog: shows a preferences page, its validation message, and OK (save) and Cancel; OK is
 * enabled while the input is valid and changed.
 */
public final class PreferencesView
{
	private final Stage stage = new Stage();
	private final Label message = new Label();
	private final Button ok = new Button("OK");
	/**
	 * Field initialisers run in order, so message and ok exist before any callback reaches update.
	 */
	private final ValidationState state = new ValidationState(this::update);
	private final PreferencePanel panel;

	public PreferencesView(Window owner)
	{
		stage.setTitle("Preferences");
		if (owner != null)
			{
				stage.initOwner(owner);
			}
		stage.initModality(Modality.WINDOW_MODAL);
		panel = PreferencePanel.create(new PreferencesContext(this, state), PreferencePage.PROCESSOR);
		Button cancel = new Button("Cancel");
		ok.setId("ok");
		ok.setDefaultButton(true);
		cancel.setCancelButton(true);
		ok.setOnAction(e ->
			{
				panel.saveSettings();
				stage.close();
			});
		cancel.setOnAction(e -> stage.close());
		// Runs on OK, on Cancel and when the window is closed, so the page always releases its
		// controls.
		stage.setOnHidden(e -> panel.releaseTabs());
		HBox buttons = new HBox(6, message, ok, cancel);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		BorderPane root = new BorderPane(panel, null, null, buttons, null);
		root.setPadding(new Insets(12));
		stage.setScene(new Scene(root));
		// Called once here so OK starts disabled until something is changed.
		update();
	}

	/**
	 * Shows the dialog and waits until it closes.
	 */
	public void showAndWait()
	{
		stage.showAndWait();
	}

	private void update()
	{
		StatusMessage status = state.getMessage();
		message.setText(status == null ? "" : status.getText());
		ok.setDisable(state.isInvalid() || !state.isModified());
	}
}
