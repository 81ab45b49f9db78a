/*
 * Wizard page that lists the chosen .cnx files and, for the operations that need one, a report
 * file or output folder, all stored in the host model. The chooser button and the target field
 * write into the model through setFiles and setTarget, which both end in refresh. Refresh then
 * rebuilds the file list and decides validity from the model. Which target row appears is fixed
 * from the model's operation when the page is built.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.TaskFiles;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * First page of the batch wizards: says what the batch does and chooses the .cnx files it runs over, and the report
 * file (.csv) or the output folder of the batches that write one.
 */
public final class SetupStep extends ConfigurablePage<BatchEditConfig>
{
	/**
	 * Operations whose page asks for a report file.
	 */
	private static final EnumSet<Operation> REPORTS =
		EnumSet.of(Operation.AUTO_FIT, Operation.ERETIC_CORRECTION_FACTOR, Operation.CHEM_SHIFT_EXTRACTION);
	private final ListView<Path> files = new ListView<>();
	private final TextField target = new TextField();
	/** whether the batch writes a report file, or its files into an output folder */
	private final boolean report, folder;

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
				// Null when the dialog is cancelled, which keeps the earlier choice.
				List<File> chosen = chooser.showOpenMultipleDialog(host.getWindow());
				if (chosen != null)
					{
						setFiles(chosen.stream().map(File::toPath).toArray(Path[]::new));
					}
			});
		VBox box = new VBox(8, text, choose, files);
		Operation operation = host.getModel().getOperation();
		report = REPORTS.contains(operation);
		// Both flags are read once here. At most one is true, since UPDATE_CNX_TO_NEWLIB is not in
		// REPORTS.
		folder = operation == Operation.UPDATE_CNX_TO_NEWLIB;
		if (report || folder)
			{
				Button browse = new Button("Browse...");
				browse.setOnAction(e ->
					{
						Path path = report ? TaskFiles.chooseTable(context, "Report file")
							: TaskFiles.chooseFolder(context, "Output folder");
						if (path != null)
							{
								target.setText(path.toString());
							}
					});
				// Blank text clears the target to null. Other text is trimmed first, so "  out.csv
				// " becomes out.csv.
				target.textProperty().addListener((o, old, now) -> setTarget(now.isBlank() ? null : Paths.get(now.trim())));
				HBox.setHgrow(target, Priority.ALWAYS);
				box.getChildren().addAll(new Label(report ? "Report file (.csv):" : "Output folder for the updated .cnx files:"),
					new HBox(6, target, browse));
			}
		getChildren().add(box);
		// The page starts invalid until a refresh finds files and any needed target.
		setValid(false);
	}

	/**
	 * Sets the chosen files; those that are readable .cnx files become the batch's inputs.
	 */
	void setFiles(Path[] chosen)
	{
		BatchEditConfig config = getHost().getModel();
		// The raw choice is kept in the model as well as the filtered set.
		config.setChosenFiles(chosen);
		// Keeps entries whose name ends in .cnx, in any letter case, and that are regular files;
		// the TreeSet sorts them and drops duplicates.
		Set<Path> cnx = java.util.Arrays.stream(chosen)
			.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".cnx") && Files.isRegularFile(p))
			.collect(Collectors.toCollection(java.util.TreeSet::new));
		config.setCnxFiles(cnx);
		refresh();
	}

	/**
	 * Sets the report file or the output folder the batch writes to.
	 */
	private void setTarget(Path path)
	{
		getHost().getModel().setTargetFile(path);
		refresh();
	}

	@Override
	protected void refresh()
	{
		Set<Path> cnx = getHost().getModel().getCnxFiles();
		Path path = getHost().getModel().getTargetFile();
		files.getItems().setAll(cnx);
		// Report batches only need a non-null path, folder batches need an existing directory, and
		// other batches need no target at all.
		boolean hasTarget = report ? path != null : !folder || (path != null && Files.isDirectory(path));
		setValid(!cnx.isEmpty() && hasTarget);
		if (cnx.isEmpty())
			{
				setMessage("Choose at least one .cnx file.", Severity.INFO);
			}
		else if (!hasTarget)
			{
				setMessage(report ? "Choose the report file (.csv)." : "Choose the output folder.", Severity.INFO);
			}
		else
			{
				setMessage(cnx.size() + " .cnx file(s) chosen.", Severity.OK);
			}
	}
}
