package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Chooses the compound pack the .cnx files' profiles were made with and the new pack they are updated to.
 */
final class UpdateStep extends ConfigurablePage<BatchEditConfig>
{
	private final TextField source = new TextField();
	private final TextField target = new TextField();

	UpdateStep(BatchContext context, PageHost<BatchEditConfig> host, String summary)
	{
		super("updateLibrary", host, summary);
		BatchEditConfig config = host.getModel();
		getChildren().add(new VBox(6, new Label("Current compound pack:"), row(source, config::setSourceCmpPack),
			new Label("New compound pack:"), row(target, config::setTargetCmpPack)));
	}

	private HBox row(TextField field, Consumer<Path> setter)
	{
		field.setEditable(false);
		Button browse = new Button("Browse...");
		browse.setOnAction(e ->
			{
				File file = new FileChooser().showOpenDialog(getHost().getWindow());
				if (file != null)
					{
						setter.accept(file.toPath());
						refresh();
					}
			});
		return new HBox(6, field, browse);
	}

	@Override
	protected void refresh()
	{
		BatchEditConfig config = getHost().getModel();
		source.setText(config.getSourceCmpPack() == null ? "" : config.getSourceCmpPack().toString());
		target.setText(config.getTargetCmpPack() == null ? "" : config.getTargetCmpPack().toString());
		setValid(config.getSourceCmpPack() != null && config.getTargetCmpPack() != null);
	}
}
