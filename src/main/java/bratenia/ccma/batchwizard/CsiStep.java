/*
 * Collects the CSI settings from an indicator combo box, an optional concentration field and an
 * automatic-or-manual peak search choice. Every action and text listener funnels into update,
 * which validates the inputs, writes a new CsiSettings to the model only when they are valid, and
 * sets the page's message and validity. Bindings disable the concentration field unless its check
 * box is ticked, and the range field unless manual search is chosen.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.batchwizard.BatchProcessSettings.CsiSettings;
import bratenia.ccma.common.fx.control.field.RangeField;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.gui.WizardFieldKeys;
import bratenia.ccma.ph.csi.Csi;
import bratenia.ccma.ph.csi.CsiRegistry;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.utils.range.Range;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Batch process wizard page setting the CSI calibration: the chemical shape indicator, its concentration, and
 * whether its peak is found automatically near the indicator's shift or inside a given search range.
 */
final class CsiStep extends WizardStep
{
	private final ComboBox<Csi> csi = new ComboBox<>();
	private final CheckBox concCheck = new CheckBox("Concentration (mM):");
	private final NumericField concentration = new NumericField(IntegerValueFactory.create(0.001, 1000.0, 1, 3), 0.5);
	private final RadioButton autoRadio = new RadioButton("Find the indicator's peak automatically");
	private final RadioButton manualRadio = new RadioButton("Find the indicator's peak in (ppm):");
	private final RangeField searchRange = new RangeField(WizardFieldKeys.WATER_RANGE, 0.0001);

	CsiStep(BatchProcessWizard host)
	{
		super("csiSettingsStep", host, "CSI calibration settings");
		csi.getItems().setAll(CsiRegistry.getAll());
		// Removing the NONE entry means only a real indicator can be picked.
		csi.getItems().remove(CsiRegistry.NONE);
		csi.setValue(CsiRegistry.DSS);
		// The group is not kept in a field. Adding the two radios to its toggle list is enough to
		// make them exclusive.
		new ToggleGroup().getToggles().addAll(autoRadio, manualRadio);
		autoRadio.setSelected(true);
		searchRange.setValue(new Range(-0.2, 0.2));
		concentration.disableProperty().bind(concCheck.selectedProperty().not());
		searchRange.disableProperty().bind(manualRadio.selectedProperty().not());
		csi.setOnAction(e -> update());
		concCheck.setOnAction(e -> update());
		autoRadio.setOnAction(e -> update());
		manualRadio.setOnAction(e -> update());
		concentration.textProperty().addListener((o, old, t) -> update());
		searchRange.textProperty().addListener((o, old, t) -> update());
		HBox csiRow = new HBox(8, new Label("Indicator:"), csi);
		HBox concRow = new HBox(8, concCheck, concentration);
		HBox rangeRow = new HBox(8, manualRadio, searchRange);
		for (HBox row : new HBox[] {csiRow, concRow, rangeRow})
			{
				row.setAlignment(Pos.BASELINE_LEFT);
			}
		getChildren().add(new VBox(8, csiRow, concRow, autoRadio, rangeRow));
		// Running update here lets the model hold the defaults (DSS, automatic search, no
		// concentration) and marks the page valid before the user touches anything.
		update();
	}

	private void update()
	{
		// Only the first failing check is reported, in this order: concentration, then the range's
		// own validity, then its upper end. A field is checked only while enabled, so a bad range
		// is ignored during automatic search. For example, a manual range of -0.5 to -0.1 passes
		// its own check but fails here because its upper end -0.1 is below 0.
		String error = concCheck.isSelected() && !concentration.isValid() ? concentration.getErrorMessage(false)
			: manualRadio.isSelected() && !searchRange.isValid() ? searchRange.getErrorMessage(false)
			: manualRadio.isSelected() && searchRange.getValue().upper() < 0 ? "The search range must reach 0 ppm or above" : null;
		// On an error the model keeps the last valid settings and only the message and validity
		// change.
		if (error == null)
			{
				Range range = manualRadio.isSelected() ? searchRange.getValue() : null;
				// A null concentration means none was given, and a null lower and upper mean
				// automatic search. The last two arguments are always null and false from this
				// page.
				getHost().getModel().setCsi(new CsiSettings(csi.getValue(),
					concCheck.isSelected() ? concentration.getValue().doubleValue() : null, autoRadio.isSelected(),
					range == null ? null : range.lower(), range == null ? null : range.upper(), null, false));
			}
		setMessage(error == null ? null : new StatusMessage(error, Severity.ERR));
		setValid(error == null);
	}
}
