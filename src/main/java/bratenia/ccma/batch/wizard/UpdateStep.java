/*
 * Wizard page that chooses two compound pack folders, current and new, for the library update
 * batch. Each row's browse button stores the folder in the model through its setter and calls
 * refresh. Refresh shows the model's paths and marks the page valid only when both folders hold an
 * index.txt file.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.TaskFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Chooses the compound pack (a folder holding its index.txt) the .cnx files' profiles were made with and the new pack
 * they are updated to.
 */
final class UpdateStep extends ConfigurablePage<BatchEditConfig>
{
	private final TextField source = new TextField();
	private final TextField target = new TextField();

	UpdateStep(BatchContext context, PageHost<BatchEditConfig> host, String summary)
	{
		super("updateLibrary", host, summary);
		BatchEditConfig config = host.getModel();
		getChildren().add(new VBox(6, new Label("Folder of the current compound pack:"),
			row(context, source, config::setSourceCmpPack), new Label("Folder of the new compound pack:"),
			row(context, target, config::setTargetCmpPack)));
	}

	private HBox row(BatchContext context, TextField field, Consumer<Path> setter)
	{
		// Read-only, so the model can only change through the browse dialog.
		field.setEditable(false);
		Button browse = new Button("Browse...");
		browse.setOnAction(e ->
			{
				Path folder = TaskFiles.chooseFolder(context, "Compound pack folder");
				// A cancelled dialog returns null and leaves the model unchanged.
				if (folder != null)
					{
						setter.accept(folder);
						refresh();
					}
			});
		return new HBox(6, field, browse);
	}

	@Override
	protected void refresh()
	{
		BatchEditConfig config = getHost().getModel();
		// Empty text for a folder not chosen yet.
		source.setText(config.getSourceCmpPack() == null ? "" : config.getSourceCmpPack().toString());
		target.setText(config.getTargetCmpPack() == null ? "" : config.getTargetCmpPack().toString());
		boolean valid = isPack(config.getSourceCmpPack()) && isPack(config.getTargetCmpPack());
		setValid(valid);
		setMessage(valid ? null : new StatusMessage("Choose two compound pack folders, each holding its index.txt.", Severity.INFO));
	}

	private static boolean isPack(Path folder)
	{
		// A null folder, or one without a regular index.txt file in it, is not a pack.
		return folder != null && Files.isRegularFile(folder.resolve("index.txt"));
	}
}
