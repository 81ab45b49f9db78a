package bratenia.ccma.dialogs;

import bratenia.ccma.application.FormatSettings;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.FieldMode;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.fx.control.field.RangeField;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.common.ui.filter.TableHelper;
import bratenia.ccma.common.ui.panels.Section;
import bratenia.ccma.core.ui.panes.StatusBar;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.util.TextFlowFactory;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.Equality;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Dialog for selecting a {@link Range} of PPM values to filter compounds by.
 */
public final class FilterCompoundsDialog extends BaseDialog<Range>
{
    private final BatchContext context;

    private RadioButton singleRadio;
    private RadioButton multiRadio;

    private NumericField singleInput;
    private RangeField multiInput;

    /**
     * Holds a Number, a Range or null, as read from the input box. OK stays disabled until the
     * input differs from it.
     */
    private Object initialValue = null;

    public FilterCompoundsDialog(BatchContext context)
    {
        // context.getOwner() runs before the null check below, so a null context fails here first.
        super(context.getOwner(), ProfilerMessages.filterCompoundsDialogTitle$, null, true, true);
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    @Override
    protected void dispose()
    {
        removeListeners();
        super.dispose();
    }

    private void addListeners()
    {
        // Listen for selection changes
        ActionHandler radioListener = event -> {
            updateState();
            if (multiRadio.isSelected()) multiInput.requestFocus();
            else singleInput.requestFocus();
        };

        singleRadio.setOnAction(radioListener);
        multiRadio.setOnAction(radioListener);
        textListener = (observable, oldValue, newValue) -> updateState();

        // Listen for input changes
        singleInput.textProperty().addListener(textListener);
        multiInput.textProperty().addListener(textListener);
    }

    /* Keep a reference so we can remove at any time. */
    private ChangeListener<String> textListener;

    private void removeListeners()
    {
        // Stop listening for selection changes
        singleRadio.setOnAction(null);
        multiRadio.setOnAction(null);

        // Stop listening for input changes
        singleInput.textProperty().removeListener(textListener);
        multiInput.textProperty().removeListener(textListener);
    }

    @Override
    protected Region createContent()
    {
        // Create components.
        singleRadio = new RadioButton(ProfilerMessages.filterCompoundsDialogSingleLabel$);
        multiRadio = new RadioButton(ProfilerMessages.filterCompoundsDialogMultiLabel$);

        singleInput = new NumericField(FormatSettings.DEFAULT_FORMAT);
        multiInput = new RangeField(FormatSettings.DEFAULT_FORMAT, 0.01);

        // Group them so that only one can be selected at a time.
        ToggleGroup group = new ToggleGroup();
        singleRadio.setToggleGroup(group);
        multiRadio.setToggleGroup(group);

        // Setup inputs.
        // Range field should be disabled when single selected.
        multiInput.disableProperty().bind(singleRadio.selectedProperty());
        // Null is allowed so that an empty field counts as valid and both fields can start blank.
        multiInput.nullAllowedProperty().set(true);
        multiInput.setValue(null);
        multiInput.setMode(FieldMode.DEFAULT);

        // Single field should be disabled when multi selected.
        singleInput.disableProperty().bind(multiRadio.selectedProperty());
        singleInput.nullAllowedProperty().set(true);
        singleInput.setValue(null);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, which keeps the field at its preferred
        // width.
        singleInput.setMaxWidth(Double.NEGATIVE_INFINITY);

        GridPane grid = new GridPane();
        grid.setHgap(LayoutScale.scale(0.5));
        grid.setVgap(LayoutScale.scale(1.0));

        // Multi-select components
        grid.add(multiRadio, 0, 0);
        grid.add(multiInput, 1, 0);
        grid.add(new Label(ProfilerMessages.filterCompoundsDialogPpmLabel$), 2, 0);

        // Single-select components
        grid.add(singleRadio, 0, 1);
        HBox boxSingle = new HBox(grid.getHgap(), singleInput, new Label(ProfilerMessages.filterCompoundsDialogPpmLabel$));
        boxSingle.setAlignment(Pos.BASELINE_LEFT);
        grid.add(boxSingle, 1, 1, 2, 1);
        grid.setMaxWidth(Double.NEGATIVE_INFINITY);

        // Help text at left 1
        TextFlow text1 = TextFlowFactory.create(ProfilerMessages.filterCompoundsDialogText1$);
        text1.setMaxWidth(LayoutScale.scale(33));

        // Help text at left 2
        Label text2 = new Label(ProfilerMessages.filterCompoundsDialogText2$);
        VBox.setMargin(text2, new Insets(LayoutScale.scale(1), 0, LayoutScale.scale(0.5), LayoutScale.scale(1)));
        text2.setMaxWidth(Double.MAX_VALUE);

        VBox.setMargin(grid, new Insets(0, 0, LayoutScale.scale(1), LayoutScale.scale(2)));
        VBox box = new VBox(LayoutScale.scale(1), text2, grid, new Section(text1));
        box.setAlignment(Pos.CENTER);

        // Decide which mode to run the dialog in.
        initialValue = readInitialValue();
        // Values that fail the field's validation are cleared. The dialog then opens empty in that
        // mode instead of showing an error.
        if (initialValue instanceof Number)
        {
            singleRadio.setSelected(true);
            singleInput.setValue((Number) initialValue);
            if (!singleInput.getValidation().isValid()) singleInput.setValue(null);
        }
        else if (initialValue instanceof Range)
        {
            multiRadio.setSelected(true);
            multiInput.setValue((Range) initialValue);
            if (!multiInput.getValidation().isValid()) multiInput.setValue(null);
        }
        else
        {
            // Range mode is the default when nothing could be read.
            multiRadio.setSelected(true);
        }
        // Don't trigger updating the state until the listeners have been added.

        // Add listeners after initializing the values.
        addListeners();

        // Set the initial OK button and status state.
        updateState();

        // Start with the focus in the active input.
        Node inputToFocus;
        if (singleRadio.isSelected()) inputToFocus = singleInput;
        else inputToFocus = multiInput;

        inputToFocus.requestFocus();

        return box;
    }

    private Object readInitialValue()
    {
        TableHelper th = context.getInputBox().getHelper();
        Object result = null;
        if (th != null)
        {
            String text = th.getText();
            if (text != null)
            {
                String trimmed = text.trim();
                // Only text starting with "@" is read. All "@" characters are removed and
                // whitespace runs collapse to single spaces. For example, "@ 1.5   3.2" becomes
                // "1.5 3.2".
                if (trimmed.startsWith("@"))
                {
                    String normalized = trimmed.replaceAll("@", "").trim().replaceAll("\\s+", " ");

                    // Locate the first and last spaces.
                    int index1 = normalized.indexOf(' ');
                    int index2 = normalized.lastIndexOf(' ');

                    // Text containing a space is read as a range; a range of zero width is reduced to a single value.
                    if (index1 != -1 && index2 != -1)
                    {
                        try
                        {
                            // Only the text before the first space and after the last space is
                            // used. "1 x 3" reads as 1 to 3.
                            String lower = normalized.substring(0, index1);
                            String upper = normalized.substring(index2 + 1);
                            Range r = new Range(Double.valueOf(lower), Double.valueOf(upper));
                            // A zero-width range such as "2 2" becomes the single value 2.0, so
                            // the dialog opens in single mode.
                            if (r.width() == 0) result = r.lower();
                            else result = r;
                        }
                        catch (Throwable ignored)
                        {
                            // Do nothing on failure
                        }
                    }
                    else
                    {
                        try
                        {
                            // Otherwise read a single value.
                            result = Double.valueOf(normalized);
                        }
                        catch (Throwable ignored)
                        {
                            // Ignore unparsable input.
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onButtonPressed(ButtonBase button)
    {
        if (button == getOkButton())
        {
            // Grab the final range from the appropriate field.
            Range finalRange;

            if (multiRadio.isSelected())
            {
                // Use range field
                finalRange = multiInput.getValue();
            }
            else
            {
                // Use single field to generate a point range.
                double value = singleInput.getValue().doubleValue();
                // A single value becomes a zero-width range; 4.0 gives [4.0, 4.0].
                finalRange = new Range(value, value);
            }
            // This check runs only with assertions enabled. The OK button's enablement is what
            // keeps the value non-null.
            assert (finalRange != null);
            setResult(finalRange);
            setCancelled(false);
        }
        else
        {
            // Any other button
            setResult(null);
            setCancelled(true);
        }
    }

    /**
     * Updates the state of the dialog to match what would be expected based on
     * the current input values.
     */
    private void updateState()
    {
        Object value;

        if (multiRadio.isSelected()) value = multiInput.getValue();
        else value = singleInput.getValue();

        // Enable ok when value is non null and differs from the initial value.
        boolean enabled = value != null && !Equality.equal(initialValue, value);
        getOkButton().setDisable(!enabled);

        // Update message state based on validation of active input.
        StatusBar status = getStatusBar();
        // The status bar reflects only the active input's validation.
        if (multiRadio.isSelected())
        {
            // Use range
            if (multiInput.isValid()) status.clear();
            else status.show(multiInput.getErrorMessage(false), StatusBar.Severity.ERR);
        }
        else
        {
            // Use single
            if (singleInput.isValid()) status.clear();
            else status.show(singleInput.getErrorMessage(false), StatusBar.Severity.ERR);
        }
    }
}
