package bratenia.ccma.autofit.dialog;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.ui.controls.range.RangeSlider;
import bratenia.ccma.core.ui.controls.range.validation.BasicValidity;
import bratenia.ccma.core.ui.controls.range.validation.Validity;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.core.ui.files.FileSpec;
import bratenia.ccma.core.ui.panes.FileField;
import bratenia.ccma.core.ui.panes.StatusBar;
import bratenia.ccma.core.ui.panes.TitledGroup;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.core.ui.util.format.PrecisionFormat;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A dialog to obtain the ppm limits and the location where the configuration
 * file will be written out.
 */
public final class AutofitDialog extends BaseDialog<TransformLimits>
{
	/**
	 * Preference key holding the last writable configuration file, used to preset the save field.
	 */
	static private final String CC_TRANSFORMS_CONFIG_FILE_PROPERTY = "profiler.autofit.configFile";

	// the slider and text field for the ppm range.
	private RangeSlider ppmSlider;

	private final FileField saveField;

	private final BatchContext host;

	private final NumberFormat numberFormat;

	// cached listeners for fields
	private ChangeListener<String> ppmListener;

	//
	// constructor
	//

	public AutofitDialog(BatchContext host)
	{
		// The title numbers the calibration from 1, so index 0 shows as 1.
		super(host.getWindow(),
			Messages.printf(Messages.customCompoundClusterTranformsDialogLabel$,
				host.getMetadata().getSelectedCluster().getName(), host.getMetadata().getCalibration().getIndex() + 1),
			null, true, true);
		Preconditions.checkArgument(host != null);
		this.host = host;
		numberFormat = createNumberFormat();

		FileSpec fileSpec = new FileSpec(host.getWorkingDirectory());
		fileSpec.setDescription("COMPLETE Autofit configuration file");
		fileSpec.getFilters().add(FileSpec.DEFAULT_FILTER);
		fileSpec.setSelectedFilter(FileSpec.DEFAULT_FILTER);

		final String savePath = Config.getString(CC_TRANSFORMS_CONFIG_FILE_PROPERTY);
		// The stored path is used only if the file already exists and can be written; otherwise
		// the field starts with no initial path.
		if (savePath != "")
		{
			final Path path = Paths.get(savePath);
			if (path.toFile().exists() && Files.isWritable(path))
				fileSpec.setInitialPath(path);
		}

		saveField = new FileField(Messages.customCompoundClusterTranformsSaveFieldLabel$,
			fileSpec, FileField.Mode.FILE_SAVE);
	}

	//
	// overrides
	//
	@Override
	protected void dispose()
	{
		super.dispose();
		// Runs after the base dispose; it needs ppmSlider and saveField, which createContent sets
		// up.
		unbindListeners();
	}

	//
	// listeners
	//

	private void bindListeners()
	{
		// Any edit of the range text rechecks validity, so the OK button follows what was typed.
		ppmListener = (observable, oldValue, newValue) ->
		{
			updateValidity();
		};
		ppmSlider.valueTextProperty().addListener(ppmListener);

		// A chosen path is remembered only if it can be written, so the next dialog opens on a
		// usable file.
		saveField.setOnFileChosen(event ->
		{
			final Path path = saveField.getPath();
			if (path != null)
			{
				// remember the chosen file if it can be written
				final Path savePath = (path != null) ? path.resolve(path) : path;
				if (Files.isWritable(savePath))
					Config.put(CC_TRANSFORMS_CONFIG_FILE_PROPERTY,
						savePath.toFile().toString());
			}
			updateValidity();
		});
	}

	private void unbindListeners()
	{
		ppmSlider.valueTextProperty().removeListener(ppmListener);
		saveField.setOnFileChosen(null);
	}

	//
	// Dialog Impl
	//

	@Override
	protected Region createContent()
	{
		// PPM slider
		Region ppmRow;
		// Must come before updateValidity and bindListeners, which both use the slider made here.
		ppmRow = createPpmRow();

		final VBox outer = new VBox(LayoutScale.scale(2), ppmRow, saveField);
		outer.setFillWidth(true);

		// Sets the OK button and status bar before any listener fires, so the dialog opens in a
		// consistent state.
		updateValidity();
		bindListeners();

		return outer;
	}

	@Override
	protected void onButtonPressed(ButtonBase button)
	{
		if (button == getOkButton())
		{
			// The result pairs the metadata's calibration with the slider range and chosen path;
			// any other button leaves a null result and marks the dialog cancelled.
			setResult(new TransformLimits(host.getMetadata().getCalibration(),
				(Range) ppmSlider.getValue(), saveField.getPath()));
			setCancelled(false);
		} else
		{
			setResult(null);
			setCancelled(true);
		}
	}

	//
	// helpers
	//
	private Region createPpmRow()
	{
		// the text field and slider
		final HBox ppmBox = new HBox(LayoutScale.scale(0.5));
		ppmSlider = createPpmSlider();
		ppmSlider.setColumnCount(12);

		final Label ppmLabel = new Label(Messages.filterCompoundsDialogPpmLabel$);

		ppmBox.setAlignment(Pos.BASELINE_LEFT);
		ppmBox.getChildren().setAll(ppmSlider, ppmLabel);

		final VBox groupBox = new VBox(LayoutScale.scale(1));
		groupBox.getChildren().setAll(ppmBox);

		// the entire pane
		final TitledGroup ppmPane = new TitledGroup(
			Messages.customCompoundClusterTranformsPaneLabel$, groupBox);
		ppmPane.setMaxWidth(Double.MAX_VALUE);
		return ppmPane;
	}

	/**
	 * Returns the slider used to set the ppm range.
	 *
	 * @return The slider to set the range.
	 */
	private RangeSlider createPpmSlider()
	{
		// we can set the range to anything because we'll change it in a little
		final Range initRange = new Range(-1000.0, 1000.0);
		// Narrowest ppm range the slider accepts.
		final double minSize = 0.0005;
		final int maxDigits = numberFormat.getMaximumFractionDigits();
		final int minDigits = numberFormat.getMinimumFractionDigits();
		final IntegerValueFactory factory =
			IntegerValueFactory.create(initRange.lower(), initRange.upper(), minDigits, maxDigits);
		RangeSlider slider = new RangeSlider(factory, minSize);
		// set the range of the slider.
		Metadata metadata = host.getMetadata();
		Range range = metadata.getRange(RangeUnit.PPM);
		if (range != null)
		{
			// A stored range narrower than minSize is widened by half the shortfall on each side.
			// For example, width 0.0003 gives delta 0.0001 and a final width of 0.0005.
			if (range.width() < minSize)
			{
				final double delta = (minSize - range.width()) * 0.5;
				range = range.widen(-delta, delta);
			}
			slider.setValue(range);
		} else
		{
			// With no stored ppm range, the slider starts at the selected cluster's region for the
			// current calibration.
			final AlignmentSettings selectedCluster = metadata.getSelectedCluster();
			slider.setValue(selectedCluster.getRegion(metadata.getCalibration().getIndex(), true));
		}
		return slider;
	}

	/**
	 * Returns the formatter used to display values within the dialog.
	 *
	 * @return The creator for ppm values.
	 */
	private NumberFormat createNumberFormat()
	{
		final PrecisionFormat result = new PrecisionFormat(1, 99);
		result.format(0.0001);
		return result;
	}

	/**
	 * The method used to update the enable/validity of the OK button and the
	 * warning in the status bar.
	 */
	private void updateValidity()
	{
		// note we can't simply query isValid() on the slider's validity, because
		// it might be disabled.
		Validity ppmValidity = BasicValidity.VALID;
		if (!ppmSlider.isDisabled())
			ppmValidity = ppmSlider.getValidity();

		// A path that does not exist yet counts as writable, since saving will create it. Only an
		// existing file is checked for write access.
		final boolean pathChosen = saveField.getPath() != null;
		final boolean pathExists = (pathChosen)
			? saveField.getPath().toFile().exists() : false;
		final boolean pathWritable = !pathChosen || !pathExists ? true
			: Files.isWritable(saveField.getPath());

		// which message needs to be displayed?
		final boolean valid = !ppmValidity.isValid() || !pathWritable
			|| !pathChosen ? false : true;
		String message = null;

		// message to display if one exists
		final StatusBar statusBar = getStatusBar();

		// One error is shown at a time, in this order: an invalid range, then no file chosen, then
		// a file that cannot be written.
		if (valid)
			statusBar.clear();
		else if (!ppmValidity.isValid())
			message = ppmSlider.getMessage(false);
		else if (!pathChosen)
			message = Messages.customCompoundClusterTranformsNoFileError$;
		else
			message = Messages.customCompoundClusterTranformsFileNotWritable$;

		if (message != null)
			statusBar.show(message,
				StatusBar.Severity.ERR);

		// OK is enabled only when the range is valid and a path is chosen that is either new or
		// writable.
		getOkButton().setDisable(!valid);
	}
}
