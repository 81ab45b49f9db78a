/*
 * Wizard page that reads a ppm region and a concentration for the ERETIC correction batch and
 * writes them into the host model's region source whenever the input is valid. The region starts
 * from the context's ppm selection. Every text change in the three fields reruns check, which
 * validates the input, updates the model and sets the page message.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.range.Range;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Reads the ERETIC peak: the ppm region it lies in (the selected region, if any, to start with) and the concentration
 * (mM) it stands for, from which the batch computes each file's correction factor.
 */
final class EreticCorrectionStep extends ConfigurablePage<BatchEditConfig>
{
	private final NumericField from = new NumericField(IntegerValueFactory.create(-50.0, 50.0, 1, 4));
	private final NumericField to = new NumericField(IntegerValueFactory.create(-50.0, 50.0, 1, 4));
	private final NumericField concentration = new NumericField(IntegerValueFactory.create(0.0, 1e6, 1, 4));

	EreticCorrectionStep(BatchContext context, PageHost<BatchEditConfig> host)
	{
		super("ereticCorrection", host, "ERETIC peak");
		// Null when nothing is selected; the bound fields then start empty.
		Range selected = context.getSelection().getRange(RangeUnit.PPM);
		if (selected != null)
			{
				from.setValue(selected.lower());
				to.setValue(selected.upper());
			}
		for (NumericField field : new NumericField[] {from, to, concentration})
			{
				field.textProperty().addListener((o, old, text) -> check());
			}
		getChildren().add(new VBox(6, new Label("Region of the ERETIC peak (ppm):"), new HBox(6, from, new Label("to"), to),
			new Label("Concentration the ERETIC peak stands for (mM):"), concentration));
	}

	/** Writes the region and the concentration where the batch reads them. */
	private void check()
	{
		Number low = from.getValue(), high = to.getValue(), mM = concentration.getValue();
		// isValid is checked before any getValue number is used. Equal bounds (a zero-width
		// region) and a concentration of zero or less are rejected.
		boolean valid = from.isValid() && to.isValid() && concentration.isValid() && low.doubleValue() != high.doubleValue()
			&& mM.doubleValue() > 0;
		if (valid)
			{
				BatchEditConfig config = getHost().getModel();
				// The bounds are ordered, so 5.2 to 4.8 is stored as Range(4.8, 5.2). The
				// concentration is stored through setOverfittingPenalty of the same region source.
				config.getRegionSource().setIncludedRegions(new Range[] {
					new Range(Math.min(low.doubleValue(), high.doubleValue()), Math.max(low.doubleValue(), high.doubleValue()))});
				config.getRegionSource().setOverfittingPenalty(mM.doubleValue());
			}
		// On invalid input the model keeps the last valid region and concentration; only the page
		// state and message change.
		setValid(valid);
		if (valid)
			{
				setMessage(null);
			}
		else
			{
				setMessage("Enter the region of the ERETIC peak and a positive concentration.", Severity.ERR);
			}
	}

	@Override
	protected void refresh()
	{
		check();
	}
}
