package bratenia.ccma.batch.wizard;

import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.profiler.actions.BatchContext;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Reads the ERETIC correction factor: the known concentration (mM) of the selected cluster's compound, from which
 * the batch scales each file's concentrations.
 */
final class EreticCorrectionStep extends ConfigurablePage<BatchEditConfig>
{
	private final TextField value = new TextField();

	EreticCorrectionStep(BatchContext context, PageHost<BatchEditConfig> host)
	{
		super("ereticCorrection", host, "ERETIC correction factor");
		value.textProperty().addListener((o, old, text) -> check(text));
		getChildren().add(new VBox(6, new Label("Known concentration of the selected compound (mM):"), value));
	}

	private void check(String text)
	{
		Double factor = null;
		try
			{
				double d = Double.parseDouble(text.trim());
				factor = d > 0 && Double.isFinite(d) ? d : null;
			}
		catch (NumberFormatException e)
			{
				// stays null
			}
		getHost().getModel().setEreticCorrection(factor);
		setValid(factor != null);
		if (factor == null)
			{
				setMessage("Enter a positive number.", Severity.ERR);
			}
		else
			{
				setMessage((StatusMessage) null);
			}
	}

	@Override
	protected void refresh()
	{
		Double factor = getHost().getModel().getEreticCorrection();
		value.setText(factor == null ? "" : factor.toString());
		check(value.getText());
	}
}
