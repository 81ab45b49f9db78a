package bratenia.ccma.g.f.overlay;

import bratenia.ccma.application.FieldKeys;
import bratenia.ccma.base.view.chart.SpectrumChart;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.core.ui.status.StatusLabel;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.gui.Messages;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.processor.ProcessorContext;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * The pH calibration panel: for the pH chosen, markers on the spectrum chart show where the pH indicators' peaks
 * lie, each with a band for the chosen tolerance, so the pH whose markers meet the peaks can be found.
 */
public final class PhPanel extends VBox
{
	/** The pH the markers are drawn for, and the tolerance of their bands. */
	static final class PhMarkerRange
	{
		private final PHValue center;
		private final double tolerance;

		PhMarkerRange(PHValue center, double tolerance)
		{
			this.center = center;
			this.tolerance = tolerance;
		}

		PHValue getCenter()
		{
			return center;
		}

		double getTolerance()
		{
			return tolerance;
		}
	}

	private final ProcessorContext owner;
	private final NumericField phField = new NumericField(FieldKeys.PH);
	private final NumericField toleranceField = new NumericField(FieldKeys.PH_UNCERTAINTY, 0.1);
	private final StatusLabel message = new StatusLabel();
	private final PhMarkerOverlay overlay;
	private PhMarkerRange range;

	/**
	 * @param owner the Processor window, with a spectrum open
	 */
	public PhPanel(ProcessorContext owner)
	{
		// 8 px between the description, the grid and the message.
		super(8);
		this.owner = owner;
		setPadding(new Insets(8));
		phField.setId("ph");
		toleranceField.setId("tolerance");
		// Needs a document with a spectrum open; the pH field starts at that spectrum's pH.
		phField.setValue(owner.getDocument().getSpectrum().getPh().getValue());
		// Made once the fields exist, since the overlay reads the range from this panel.
		overlay = new PhMarkerOverlay(this);
		GridPane grid = new GridPane();
		grid.setHgap(6);
		grid.setVgap(6);
		grid.addRow(0, new Label(Messages.phPanelPhLabel$), phField);
		grid.addRow(1, new Label(Messages.phPanelToleranceLabel$), toleranceField);
		message.setWrapText(true);
		// the description wraps to the width of the fields
		Label description = new Label(Messages.phPanelDescription$);
		description.setWrapText(true);
		// A zero preferred width keeps the long text from setting the panel's width; the unbounded
		// maximum lets it fill what the grid sets.
		description.setPrefWidth(0);
		description.setMaxWidth(Double.MAX_VALUE);
		getChildren().addAll(description, grid, message);
		phField.textProperty().addListener((property, before, now) -> inputChanged());
		toleranceField.textProperty().addListener((property, before, now) -> inputChanged());
		// Listeners fire only on changes, so the markers for the first values are drawn here.
		overlay.redraw();
	}

	/** Removes the markers from the chart. */
	public void dispose()
	{
		overlay.detach();
	}

	SpectrumChart getChartView()
	{
		return owner.getChart();
	}

	PhMarkerRange getRange()
	{
		// While either field is empty the last complete range is kept, so the markers stay put;
		// null until both fields have held values.
		if (phField.getValue() != null && toleranceField.getValue() != null)
		{
			range = new PhMarkerRange(new PHValue(phField.getValue().doubleValue()), toleranceField.getValue().doubleValue());
		}
		return range;
	}

	// Redraws the markers for valid input, or tells what is wrong
	private void inputChanged()
	{
		// Only the first invalid field is reported, pH before tolerance.
		NumericField wrong = !phField.isValid() ? phField : !toleranceField.isValid() ? toleranceField : null;
		if (wrong == null)
		{
			message.clear();
			overlay.redraw();
		}
		else
		{
			// The markers are not redrawn, so the last valid ones stay.
			message.show(wrong.getErrorMessage(false), Severity.ERR);
		}
	}
}
