/*
 * Lists the model's files in sorted order and is valid only when there is at least one. The
 * constructor registers a listener so each CNX_FILES change in the model refreshes the list.
 * detach removes that same listener instance, which is why it is kept in a field.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.batchwizard.BatchProcessSettings.SettingChange;
import bratenia.ccma.core.model.events.ModelListener;

import java.nio.file.Path;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

/**
 * Batch process wizard page listing the files the batch will process.
 */
final class SourceProfileStep extends WizardStep
{
	private final ListView<Path> files = new ListView<>();
	private final ModelListener refreshListener = change -> refresh();

	SourceProfileStep(BatchProcessWizard host)
	{
		super("sourceProfileStep", host, "Files to process");
		files.setPrefHeight(200);
		host.getModel().addListener(refreshListener, SettingChange.CNX_FILES);
		getChildren().add(new VBox(8, new Label("These files will be processed and saved:"), files));
	}

	@Override
	protected void refresh()
	{
		files.getItems().setAll(getHost().getModel().getCnxFiles());
		// A null comparator sorts by the natural order of Path.
		files.getItems().sort(null);
		setValid(!files.getItems().isEmpty());
	}

	@Override
	protected void detach()
	{
		super.detach();
		getHost().getModel().removeListener(refreshListener);
	}
}
