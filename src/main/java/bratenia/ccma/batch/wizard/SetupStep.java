package bratenia.ccma.batch.wizard;

import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * First page of the batch wizards: says what the batch does and chooses the .cnx files it runs over.
 */
public final class SetupStep extends ConfigurablePage<BatchEditConfig>
{
	private final ListView<Path> files = new ListView<>();

	public SetupStep(BatchContext context, PageHost<BatchEditConfig> host, String summary)
	{
		super("setup", host, summary);
		Label text = new Label(summary);
		text.setWrapText(true);
		Button choose = new Button("Choose .cnx files...");
		choose.setOnAction(e ->
			{
				FileChooser chooser = new FileChooser();
				chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Profiler documents", "*.cnx"));
				List<File> chosen = chooser.showOpenMultipleDialog(host.getWindow());
				if (chosen != null)
					{
						setFiles(chosen.stream().map(File::toPath).toArray(Path[]::new));
					}
			});
		getChildren().add(new VBox(8, text, choose, files));
		setValid(false);
	}

	/**
	 * Sets the chosen files; those that are readable .cnx files become the batch's inputs.
	 */
	void setFiles(Path[] chosen)
	{
		BatchEditConfig config = getHost().getModel();
		config.setChosenFiles(chosen);
		Set<Path> cnx = java.util.Arrays.stream(chosen)
			.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".cnx") && Files.isRegularFile(p))
			.collect(Collectors.toCollection(java.util.TreeSet::new));
		config.setCnxFiles(cnx);
		refresh();
	}

	@Override
	protected void refresh()
	{
		Set<Path> cnx = getHost().getModel().getCnxFiles();
		files.getItems().setAll(cnx);
		setValid(!cnx.isEmpty());
		setMessage(cnx.isEmpty() ? "Choose at least one .cnx file." : cnx.size() + " .cnx file(s) chosen.",
			cnx.isEmpty() ? Severity.INFO : Severity.OK);
	}
}
