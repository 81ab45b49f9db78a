/*
 * Offers eight mutually exclusive batch operations as radio buttons in one toggle group, plus a
 * color picker, a scale factor and a profile-deletion field, each enabled only while its own
 * button is selected. Selecting a button writes the matching operation into the wizard model; the
 * picker, scale and deletion field write their values on their own action events. When the model
 * reports a new operation, custom color or scale amount, refresh reselects the button and copies
 * color and scale back into the controls before validating. Validation rejects an empty or neutral
 * scale and an invalid deletion entry when those operations are chosen.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.ValueFactories;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.common.fx.color.ColorPicker;
import bratenia.ccma.common.ui.controls.StyledTooltip;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.ranges.IntRange;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;

/**
 * A {@link ConfigurablePage} for choosing the operation to perform as part of the batch edit wizard.
 */
final class BatchEditOperationPage extends ConfigurablePage<BatchEditConfig>
{
    /**
     * Though named checkboxes, these are radio buttons joined into one toggle group, so at most
     * one is selected.
     */
    private final RadioButton starCheckbox = new RadioButton(ProfilerMessages.batchEditWiz2starCheckbox$);
    private final RadioButton pinCheckbox = new RadioButton(ProfilerMessages.batchEditWiz2PinCheckbox$);
    private final RadioButton colorCheckbox = new RadioButton(ProfilerMessages.batchEditWiz2colorCheckbox$);
    private final RadioButton scaleConcCheckbox = new RadioButton(ProfilerMessages.batchEditWiz2scaleConcCheckbox$);
    private final RadioButton clearCheckbox = new RadioButton(ProfilerMessages.batchEditWiz2clearCheckbox$);
    
    private final RadioButton concLockCheckbox = new RadioButton(ProfilerMessages.batchEditWiz2ConcLockCheckbox$);
    private final RadioButton peakAnnotationsCheckbox = new RadioButton(ProfilerMessages.batchEditWiz2PeakAnnotationsCheckbox$);
    private final RadioButton deleteProfilesCheckbox = new RadioButton(ProfilerMessages.batchEditDeleteProfilesCheckbox$);

    private final ColorPicker colorPicker = new ColorPicker();
    private final NumericField scaleSpinner = new NumericField(ValueFactories.SCALE_FACTOR);
    /**
     * Assigned in the constructor, after rangeBounds has been filled.
     */
    private final NumberField profileDeleteField;
    /**
     * Single-element array handed to the NumberField constructor; its element must be set before
     * that call.
     */
    private IntRange[] rangeBounds = new IntRange[1];

    private ModelListener editListener;
    private ChangeListener<String> textListener;
    private ChangeListener<String> deleteTextListener;

    /**
     * Constructor; creates a new page in the given wizard host.
     *
     * @param host the {@link PageHost} of this page
     */
    public BatchEditOperationPage(final PageHost<BatchEditConfig> host)
    {
        super("chooseOperation", host, ProfilerMessages.batchEditWiz2Summary$);

        // The group makes the buttons exclusive; the order added here does not affect their grid
        // positions.
        final ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(concLockCheckbox, starCheckbox, peakAnnotationsCheckbox, pinCheckbox, colorCheckbox, scaleConcCheckbox, clearCheckbox, deleteProfilesCheckbox);

        // Filled before constructing the field, since the array is passed to it.
        rangeBounds[0] = new IntRange(2, 20);
        profileDeleteField = new NumberField(rangeBounds, new IntRange(1, 1000));

        // refresh runs last: it selects the button for the model's current operation and
        // validates, and throws UnsupportedOperationException for an operation outside the eight
        // handled cases.
        buildLayout();
        bindEvents();
        refresh();
    }

    /**
     * Called when the page is disposed; removes every listener and handler bindEvents installed.
     */
    @Override
    protected void detach()
    {
        unbindEvents();
    }

    // Builds the layout for this <code>Page</code>.

    private void buildLayout()
    {
        // Bindings keep each control disabled unless its own operation is selected, with no
        // handler code needed.
        colorPicker.disableProperty().bind(Bindings.not(colorCheckbox.selectedProperty()));
        scaleSpinner.disableProperty().bind(Bindings.not(scaleConcCheckbox.selectedProperty()));
        profileDeleteField.disableProperty().bind(Bindings.not(deleteProfilesCheckbox.selectedProperty()));

        final Tooltip profileDeleteTip = new StyledTooltip();
        profileDeleteTip.setStyle("\n" +
            "    -fx-border-width: 5px;\n" +
            "    -fx-font-size: 14px ;\n" +
            "    -fx-background-radius: 4;\n" +
            "    -fx-border-radius: 4;\n");
        profileDeleteTip.setText(ProfilerMessages.printf(ProfilerMessages.batchEditDeleteProfilesTip$, "deleted"));
        profileDeleteField.setTooltip(profileDeleteTip);

        final Image helpIcon = ImageLoader.load("/graphics/icons/common/24x24/help.png");
        // The same tooltip is shown both on hover over the field and from its help icon.
        profileDeleteField.setHelpIcon(helpIcon, profileDeleteTip);

        final GridPane buttonGrid = new GridPane();
        buttonGrid.setHgap(LayoutScale.scale(3.0));
        buttonGrid.setVgap(LayoutScale.scale(2.0));
        // Only the first three rows get a fixed height of scale(2.0); rows 3 and 4 of column 0 use
        // default sizing.
        buttonGrid.getRowConstraints().addAll(
            new RowConstraints(LayoutScale.scale(2.0)), new RowConstraints(LayoutScale.scale(2.0)), 
            new RowConstraints(LayoutScale.scale(2.0)));
        // Column 0 holds star, pin, color, concentration lock and annotations; column 1 holds
        // scale, clear and delete.
        buttonGrid.add(starCheckbox, 0, 0);
        final HBox colorBox = new HBox(LayoutScale.scale(1.0), colorCheckbox, colorPicker);
        colorBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        colorBox.setAlignment(Pos.CENTER_LEFT);

        buttonGrid.add(pinCheckbox, 0, 1);
        buttonGrid.add(colorBox, 0, 2);
        buttonGrid.add(concLockCheckbox, 0, 3);
        buttonGrid.add(peakAnnotationsCheckbox, 0, 4);

        final HBox scaleBox = new HBox(LayoutScale.scale(1.0), scaleConcCheckbox, scaleSpinner);
        scaleSpinner.setPrefColumnCount(5);
        scaleBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        scaleBox.setAlignment(Pos.BASELINE_LEFT);

        buttonGrid.add(scaleBox, 1, 0);
        buttonGrid.add(clearCheckbox, 1, 1);
        
        final HBox deleteProfileBox = new HBox(LayoutScale.scale(1.0), deleteProfilesCheckbox, profileDeleteField);
        deleteProfileBox.setAlignment(Pos.BASELINE_LEFT);
        buttonGrid.add(deleteProfileBox, 1, 2); 

        // USE_PREF_SIZE in both directions keeps the grid at its preferred size rather than
        // filling the page.
        buttonGrid.setMaxSize(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        buttonGrid.setPadding(new Insets(0.0, 0.0, 0.0, LayoutScale.scale(1.0)));

        getChildren().add(buttonGrid);
    }

    // Adds listeners to change events.

    private void bindEvents()
    {
        final BatchEditConfig config = getHost().getModel();
        // Editing the deletion field runs refresh, which re-selects the model's operation, reloads
        // color and scale from the model and re-validates.
        deleteTextListener = (dontCare, oldValue, newValue) -> refresh();
        profileDeleteField.textProperty().addListener(deleteTextListener);

        // Buttons are tested in a fixed order; if none of the seven named ones is selected the
        // result is CLEAR, which is also the case when clearCheckbox itself is selected.
        final ActionHandler selectionListener = event ->
        {
            final BatchEditConfig.Operation op;

            if (starCheckbox.isSelected())
                op = BatchEditConfig.Operation.STAR;
            else if (pinCheckbox.isSelected())
                op = BatchEditConfig.Operation.PIN;
            else if (colorCheckbox.isSelected())
                op = BatchEditConfig.Operation.COLOR;
            else if (scaleConcCheckbox.isSelected())
                op = BatchEditConfig.Operation.SCALE_CONC;
            else if (concLockCheckbox.isSelected())
                op = BatchEditConfig.Operation.CONC_LOCKS;
            else if (peakAnnotationsCheckbox.isSelected())
                op = BatchEditConfig.Operation.PEAK_ANNOTATIONS;
            else if (deleteProfilesCheckbox.isSelected())
            {   // when deleting profiles, we always use the specific set
                op = BatchEditConfig.Operation.DELETE_PROFILES;
                config.setScope(BatchEditConfig.ProfileScope.SPECIFIC);
            }
            else
                op = BatchEditConfig.Operation.CLEAR;

            // One handler serves all eight buttons, so every click rewrites the operation from the
            // current selection.
            config.setOperation(op);
        };

        starCheckbox.setOnAction(selectionListener);
        concLockCheckbox.setOnAction(selectionListener);
        peakAnnotationsCheckbox.setOnAction(selectionListener);
        pinCheckbox.setOnAction(selectionListener);
        colorCheckbox.setOnAction(selectionListener);
        scaleConcCheckbox.setOnAction(selectionListener);
        clearCheckbox.setOnAction(selectionListener);
        deleteProfilesCheckbox.setOnAction(selectionListener);

        // Picking a color stores it in the model immediately, independent of which operation is
        // selected.
        colorPicker.getControl().setHandler(
            e -> config.setCustomColor(colorPicker.getControl().getColor()));

        // Scale text edits only re-validate; the model is written on the field's action below.
        textListener = (dontCare, oldValue, newValue) -> validate();
        scaleSpinner.textProperty().addListener(textListener);

        scaleSpinner.setOnAction(e ->
        {
            final Number value = scaleSpinner.getValue();
            config.setScaleAmount(value.doubleValue());
        });
        
        // Deletion indices reach the model only through this action; text edits just trigger
        // refresh.
        profileDeleteField.setOnAction(e -> config.setProfileDeletionIndices(profileDeleteField.getValue()));

        // Refreshes on operation, custom color or scale-amount changes so the controls mirror the
        // model.
        editListener = change -> refresh();
        config.addListener(editListener,
            BatchEditConfig.ChangeType.EDIT_OPERATION,
            BatchEditConfig.ChangeType.CUSTOM_COLOR,
            BatchEditConfig.ChangeType.SCALE_AMOUNT);
    }

    // Unbinds this Page's event listeners when being disposed.

    private void unbindEvents()
    {
        // Removes each listener and handler registered in bindEvents, using the stored instances.
        profileDeleteField.textProperty().removeListener(deleteTextListener);

        starCheckbox.setOnAction(null);
        concLockCheckbox.setOnAction(null);
        peakAnnotationsCheckbox.setOnAction(null);
        pinCheckbox.setOnAction(null);
        colorCheckbox.setOnAction(null);
        scaleConcCheckbox.setOnAction(null);
        clearCheckbox.setOnAction(null);
        deleteProfilesCheckbox.setOnAction(null);

        colorPicker.getControl().setHandler(null);
        scaleSpinner.textProperty().removeListener(textListener);
        scaleSpinner.setOnAction(null);
        profileDeleteField.setOnAction(null);

        getHost().getModel().removeListener(editListener);
    }

    // Sets the validity flag based on the user input.

    private void validate()
    {
        final Number value = scaleSpinner.getValue();
        // An empty scale field only matters when scaling is the chosen operation.
        boolean isValid = !scaleConcCheckbox.isSelected() || value != null;

        if (isValid)
        {
            // Example: scale selected with 1.0 is rejected as a neutral factor; 2.0 passes; an
            // empty field shows the field's own error instead.
            if (scaleConcCheckbox.isSelected() && value.doubleValue() == 1.0)
            {
                setMessage(ProfilerMessages.batchEditWiz2NeutralScaleMsg$, Severity.ERR);
                isValid = false;
            }
            else
                setMessage(null);
        }
        else
            setMessage(scaleSpinner.getErrorMessage(false), Severity.ERR);

        setValid(isValid);

        // Checked after setValid so a deletion error overrides any earlier message and forces the
        // page invalid.
        if(deleteProfilesCheckbox.isSelected() && !profileDeleteField.isValid())
        {
            setMessage(profileDeleteField.getErrorMessage(true), Severity.ERR);
            setValid(false);
        }
    }

    // Updates the controls from the current configuration.
    protected void refresh()
    {
        final BatchEditConfig config = getHost().getModel();
        final ToggleButton s;

        // Maps each model operation back to its button; a new operation value without a case here
        // makes refresh throw.
        switch (config.getOperation())
        {
            case STAR: s = starCheckbox; break;
            case CONC_LOCKS: s = concLockCheckbox; break;
            case PEAK_ANNOTATIONS: s = peakAnnotationsCheckbox; break;
            case PIN: s = pinCheckbox; break;
            case COLOR: s = colorCheckbox; break;
            case SCALE_CONC: s = scaleConcCheckbox; break;
            case CLEAR: s = clearCheckbox; break;
            case DELETE_PROFILES: s = deleteProfilesCheckbox; break;
            default: throw new UnsupportedOperationException();
        }

        // Selecting through the toggle group deselects whichever button was selected before.
        s.setSelected(true);
        colorPicker.getControl().setColor(config.getCustomColor());
        // Writes the model's scale into the field, replacing any uncommitted text.
        scaleSpinner.setValue(config.getScaleAmount());
        validate();
    }
}
