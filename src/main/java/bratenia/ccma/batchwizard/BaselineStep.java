/*
 * Wizard page with one numeric field whose valid value is turned into a CMX_SPLINE
 * BaselineSettings in the host model on every text change.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.desktop.processing.baseline.BaselineSettings;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.ph.baseline.auto.correction.BaselineType;
import bratenia.ccma.ph.csi.IntegerValueFactory;

import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Batch process wizard page setting the automatic spline baseline correction: its number of breakpoint windows.
 */
final class BaselineStep extends WizardStep
{
	/**
	 * Starts from BaselineSettings.DEFAULT_SPLINE_WINDOWS; IntegerValueFactory.create(2, 128)
	 * decides what the field accepts.
	 */
	private final NumericField windows = new NumericField(IntegerValueFactory.create(2, 128), BaselineSettings.DEFAULT_SPLINE_WINDOWS);

	BaselineStep(ProcessorContext environment, BatchProcessWizard host)
	{
		super("bcSettingsStep", host, "Auto baseline correction settings");
		// Called before the listener is added, so the model gets the starting value even if the
		// user never edits the field.
		update();
		windows.textProperty().addListener((o, old, text) -> update());
		HBox row = new HBox(8, new Label("Spline breakpoint windows:"), windows);
		row.setAlignment(Pos.BASELINE_LEFT);
		getChildren().add(row);
	}

	private void update()
	{
		boolean valid = windows.isValid();
		if (valid)
			{
				getHost().getModel().setAutoBaseline(new BaselineSettings(BaselineType.CMX_SPLINE, Map.of("windows", windows.getValue().intValue())));
			}
		// Invalid text leaves the last valid settings in the model and shows the field's own error
		// text.
		setMessage(valid ? null : new StatusMessage(windows.getErrorMessage(false), Severity.ERR));
		setValid(valid);
	}
}
