/*
 * Wizard page whose file field writes the chosen paths into the model, while refresh derives the
 * .cnx subset from them. The page listens to the model's chosen-file and .cnx-file changes. A
 * refresh that stores a new subset is then followed, once the model reports the CNX_FILES change,
 * by another refresh that sets the message and validity. Detach drops that listener.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.batchwizard.BatchProcessSettings.SettingChange;
import bratenia.ccma.common.ui.chooser.FileChooserSpec;
import bratenia.ccma.common.ui.form.FileChooserField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.processor.ProcessorContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * First page of the batch process wizard: choose the .cnx files to process.
 */
final class ChooseFilesStep extends WizardStep
{
	private final FileChooserField chooser;
	/**
	 * Kept in a field so that detach removes the same listener instance that was added.
	 */
	private final ModelListener refreshListener = change -> refresh();

	ChooseFilesStep(ProcessorContext environment, BatchProcessWizard host)
	{
		super("chooseFilesStep", host, "Choose the files to process");
		FileChooserSpec spec = new FileChooserSpec(environment.getBaseDirectory());
		spec.setTitle("Choose .cnx files");
		spec.getExtensionFilters().add(new ExtensionFilter("Sample files (*.cnx)", "*.cnx"));
		chooser = new FileChooserField(null, spec, FileChooserField.Mode.MULTI_OPEN);
		BatchProcessSettings model = host.getModel();
		chooser.setOnAction(e -> model.setChosenFiles(chooser.getSelectedFiles().toArray(new Path[0])));
		model.addListener(refreshListener, SettingChange.CHOSEN_FILES, SettingChange.CNX_FILES);
		getChildren().add(new VBox(8, new Label("Files to process:"), chooser));
		refresh();
	}

	@Override
	protected void refresh()
	{
		BatchProcessSettings model = getHost().getModel();
		Set<Path> cnx = Arrays.stream(model.getChosenFiles())
			.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".cnx"))
			.collect(Collectors.toSet());
		// Stores a changed subset and returns; the message and validity come from the refresh that
		// the CNX_FILES notification runs.
		if (!cnx.equals(model.getCnxFiles()))
			{
				model.setCnxFiles(cnx);
				return;
			}
		if (cnx.isEmpty())
			{
				// Tells apart nothing chosen from files chosen but none of them a readable .cnx.
				setMessage(model.getChosenFiles().length == 0 ? "Choose the .cnx files to process" : "None of the chosen files is a .cnx file", Severity.ERR);
			}
		else
			{
				setMessage(cnx.size() + " file(s) to process", Severity.OK);
			}
		setValid(!cnx.isEmpty());
	}

	@Override
	protected void detach()
	{
		super.detach();
		getHost().getModel().removeListener(refreshListener);
		// Clears the action too, so the field stops writing into the model once the page is gone.
		chooser.setOnAction(null);
	}
}
