/*
 * Wizard page of four check boxes. Each box is written straight into the host model's matching
 * flag when clicked and read back from the model on refresh.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.profiler.actions.BatchContext;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/**
 * Options of the legacy autofit batch: whether to ignore the fits already in the files, and what to clear before
 * the imported profile is applied.
 */
final class OptionsStep extends ConfigurablePage<BatchEditConfig>
{
	private final CheckBox ignoreFit = new CheckBox("Ignore existing fits (use the compounds' ranges only)");
	private final CheckBox wipe = new CheckBox("Clear the profile before importing");
	private final CheckBox concLocks = new CheckBox("Remove concentration locks when importing");
	private final CheckBox transformLocks = new CheckBox("Remove transform locks when importing");

	OptionsStep(BatchContext context, PageHost<BatchEditConfig> host)
	{
		super("autofitOptions", host, "Autofit options");
		BatchEditConfig config = host.getModel();
		// There is no apply step: every click changes the model at once, so leaving the page keeps
		// the choice.
		ignoreFit.setOnAction(e -> config.setAutoFitIgnoreFit(ignoreFit.isSelected()));
		wipe.setOnAction(e -> config.setWipeProfileBeforeImporting(wipe.isSelected()));
		concLocks.setOnAction(e -> config.setRemoveConcLocksWhenImporting(concLocks.isSelected()));
		transformLocks.setOnAction(e -> config.setRemoveTransformsLocksWhenImporting(transformLocks.isSelected()));
		getChildren().add(new VBox(6, ignoreFit, wipe, concLocks, transformLocks));
	}

	@Override
	protected void refresh()
	{
		// The constructor sets no box, so the boxes show the model's values only after this runs.
		// This is also what makes a revisited page show the stored flags.
		BatchEditConfig config = getHost().getModel();
		ignoreFit.setSelected(config.isAutoFitIgnoreFit());
		wipe.setSelected(config.isWipeProfileBeforeImporting());
		concLocks.setSelected(config.isRemoveConcLocksWhenImporting());
		transformLocks.setSelected(config.isRemoveTransformsLocksWhenImporting());
	}
}
