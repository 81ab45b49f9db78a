/*
 * Interactive task that asks for two padding amounts in a dialog, then executes a PadBoundsCommand
 * on the results currently selected in the table. run opens a model operation named after the
 * class and shows PaddingDialog. It cancels if the dialog is cancelled or either value is infinite
 * or NaN; otherwise it copies the selection and hands the command to editor.execute. The operation
 * is ended in finally. PaddingDialog holds two numeric fields that share one text listener, which
 * revalidates on every edit and keeps OK disabled until both fields have a value. It returns the
 * values as a Double[] of lower then upper.
 */
package bratenia.ccma.restraints.controller.commands;

import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.core.ui.dialog.value.ValueDialog;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.autofitreseditor.ResEditorMessages;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Map.Entry;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Asks for padding values and pads lowerbound and upperbound of the selected results. */
public final class PadBoundsTask extends BackgroundTask {
	/**
	 * Shared by both fields. Its range runs from negative to positive infinity, so the range
	 * itself rules out no finite padding.
	 */
	private static final IntegerValueFactory valueFactory = IntegerValueFactory.create(
            Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            1,
            6);
	private final AutofitResEditor editor;

	/**
	 * Public constructor
	 *
	 * @param editor : the restraints editor
	 */
	public PadBoundsTask(AutofitResEditor editor) {
		super(false, false);

		Preconditions.checkNotNull(editor);
		this.editor = editor;
	}

	/**
	 * Inner class so that it can reach the outer task's editor for its owner window.
	 */
	private class PaddingDialog extends ValueDialog<Double[]> {
		private NumericField lowerField;
		private NumericField upperField;
		private ChangeListener<String> listener;

		public PaddingDialog() {
            super(editor.getWindow(), "Lower and Upper bounds padding", null, true, true);
        }

		@Override
		protected Region createContent() {
			lowerField = new NumericField(PadBoundsTask.valueFactory);
			// Both fields start at 0, so the first validate passes and OK is enabled with zero
			// padding.
			lowerField.setValue(0.);
			lowerField.setPrefColumnCount(7);

			upperField = new NumericField(PadBoundsTask.valueFactory);
			upperField.setValue(0.);
			upperField.setPrefColumnCount(7);

	        final HBox lowerHBox = new HBox(LayoutScale.scale(0.5), new Label("Lower bound (ppm) "), lowerField);
			lowerHBox.setAlignment(Pos.BASELINE_LEFT);
	        final HBox upperHBox = new HBox(LayoutScale.scale(0.5), new Label("Upper bound (ppm) "), upperField);
	        upperHBox.setAlignment(Pos.BASELINE_LEFT);

			final Label label = new Label(ResEditorMessages.widenBoundWarningLabel$);
			final Image image = ImageLoader.load("/graphics/icons/common/48x48/warning.png");
			label.setGraphic(new ImageView(image));
			label.setGraphicTextGap(10D);

	        final VBox vBox = new VBox(LayoutScale.scale(0.5), lowerHBox, upperHBox, label);
	        vBox.setAlignment(Pos.BASELINE_LEFT);
	        vBox.setPadding(new Insets(LayoutScale.scale(0.5), LayoutScale.scale(2), 0, LayoutScale.scale(2)));

	    	MetaProfile profile = editor.getModel().getProfile();
	        assert profile != null;

	        // Listeners are attached before the first validate, which sets the initial status and
	        // OK state.
	        addListeners();
	        validate();
	        return vBox;
		}

		@Override
	    protected void onClose() {
			// Detaches the shared listener before the base close, so the fields no longer hold it.
			removeListeners();
	        super.onClose();
	    }

		@Override
	    protected void onButtonClicked(ButtonBase button) {
	    	if (button == getOkButton()) {
	            Double[] result = new Double[2];
	            // getValue() must be non-null here. validate keeps OK disabled while either field
	            // has no value.
	            result[0] = lowerField.getValue().doubleValue();
	            result[1] = upperField.getValue().doubleValue();
	            assert(result[0] != null);
	            assert(result[1] != null);
	            setCancelled(false);
	    				setResult(result);
	        } else {
	            setResult(null);
	            setCancelled(true);
	        }
	    }

		/** Add listeners for field */
		private void addListeners() {
			// A single listener instance is kept in a field, so removeListeners can detach the
			// same reference from both fields.
			listener = (observable, oldValue, newValue) -> {
				validate();
			};

			lowerField.textProperty().addListener(listener);
			upperField.textProperty().addListener(listener);
		}

		/** remove listeners for fields */
	    private void removeListeners() {
	    	lowerField.textProperty().removeListener(listener);
	    	upperField.textProperty().removeListener(listener);
	    }

	    /** Validate fields and update status */
	    private void validate() {
			// A field counts as valid when its parsed value is non-null.
			boolean validLower = lowerField.getValue() != null;
			boolean validUpper = upperField.getValue() != null;
			boolean valid = validLower && validUpper;

			boolean confirmOk = true;
			String msg = null;

			// The lower field is checked first. If both are invalid, only the lower-bound message
			// is shown.
			if (!validLower) {
				msg = "Enter a valid value for the lower bound";
				confirmOk = false;
				getStatusBar().show(msg, Severity.ERR);
			} else if (!validUpper) {
				msg = "Enter a valid value for the upper bound";
				confirmOk = false;
				getStatusBar().show(msg, Severity.ERR);
			} else {
				getStatusBar().clear();
			}

			getOkButton().setDisable(!confirmOk || !valid);
		}
	}

	@Override
	public void run() {
		super.run();
		final String txId = this.getClass().getName();
		// beginOperation and endOperation take the same id. The finally block ends the operation
		// even if the dialog or the command throws.
		editor.getModel().beginOperation(txId);

		try {
			// Keeps its null elements only on paths that cancel. It is replaced by the dialog
			// result otherwise.
			Double[] result = new Double[2];
			final PaddingDialog dialog = new PaddingDialog();
			final ValueDialog<Double[]> helper = dialog.show();
			if (helper.isCancelled()) {
				setCancelled(true);
			} else {
				result = helper.getResult();
				// Either value being infinite or NaN cancels the task. Example: {0.5, Infinity} is
				// rejected, while {0.5, -0.25} passes.
				if (Double.isInfinite(result[0]) || Double.isNaN(result[0] )
						|| Double.isInfinite(result[1]) || Double.isNaN(result[1])) {
					setCancelled(true);
				}
			}

			// Get selected entries
			if (!isCancelled()) {
				ObservableList<Entry<AlignmentSpec, Profile>> selectedItems = editor.getResultsTable().getSelectionModel().getSelectedItems();
				// Copied, so the command keeps a fixed list even if the selection changes later.
				ArrayList<Entry<AlignmentSpec, Profile>> entries = new ArrayList<>(selectedItems);
				final Task command = new PadBoundsCommand(editor, entries, result);
				editor.execute(command);
			}
		} finally {
			editor.getModel().endOperation(txId);
		}
	}
}
