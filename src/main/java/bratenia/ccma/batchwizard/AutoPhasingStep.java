/*
 * Wizard page with two exclusive radio buttons that set the model's zero-order phasing flag.
 */
package bratenia.ccma.batchwizard;

import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Batch process wizard page choosing zero order only, or zero and first order, auto phasing.
 */
final class AutoPhasingStep extends WizardStep
{
	private final RadioButton zeroOnly = new RadioButton("Zero order phase only");
	private final RadioButton both = new RadioButton("Zero and first order phase");

	AutoPhasingStep(BatchProcessWizard host)
	{
		super("apSettingsStep", host, "Auto phasing settings");
		new ToggleGroup().getToggles().addAll(zeroOnly, both);
		// Building the page resets the model to zero and first order, whatever it held before.
		host.getModel().setZeroOrderPhasing(false);
		zeroOnly.setOnAction(e -> host.getModel().setZeroOrderPhasing(true));
		both.setOnAction(e -> host.getModel().setZeroOrderPhasing(false));
		getChildren().add(new VBox(6, both, zeroOnly));
		// Selects the button matching that reset value.
		refresh();
	}

	@Override
	protected void refresh()
	{
		boolean zero = getHost().getModel().getZeroOrderPhasing();
		// True selects zero order only; false selects the other button.
		zeroOnly.setSelected(zero);
		both.setSelected(!zero);
	}
}
