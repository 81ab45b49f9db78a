package bratenia.ccma.batchwizard;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.desktop.PeakAnalysis;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.fx.control.field.RangeField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.gui.WizardFieldKeys;
import bratenia.ccma.gui.WizardMessages;
import bratenia.ccma.batchwizard.BatchProcessSettings.SettingChange;
import bratenia.utils.range.Range;

import java.util.Collection;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

//--------------------------------------------------------------------------------------------------
/**
 * Batch processing wizard step that controls the region to delete. 
 * 
 */
final class WaterDeleteStep extends WizardStep
   {
    /**
     * The radio button for removing the water peak.
     */
    private final RadioButton waterDelRadio = new RadioButton(WizardMessages.batchProcessWizRdWaterDelChoice$);

    /**
     * The radio button for removing a range of spectral values.
     */
    private final RadioButton rangeRadio = new RadioButton(WizardMessages.batchProcessWizRdRangeChoice$);

    /**
     * The input field for the range of spectral values to remove.
     */
    private final RangeField rangeInput = new RangeField(WizardFieldKeys.WATER_RANGE, 0.0001);

    /**
     * The listener used to monitor the relevant model settings.
     */
    private ModelListener refreshListener;
    
    /**
     * The listener used to validate the input values as the user updates them.
     */
    private ChangeListener<String> textListener;    

    //----------------------------------------------------------------------------------------------
    /**
     * Creates a new instance of this class for the given host.
     * 
     * @param    host
     *           The host providing tasks to this wizard step. 
     */
    WaterDeleteStep(BatchProcessWizard host)
       {
        super("rdSettingsStep", host, WizardMessages.batchProcessWizRdSummary$);  // NON-NLS

        // The group makes the two choices mutually exclusive.
        new ToggleGroup().getToggles().addAll(waterDelRadio, rangeRadio);
        waterDelRadio.setSelected(true);

        // Set the range to use the default water range
        String rangeString = Config.getString("processor.water.detect.range");  // NON-NLS
        // The configured value must parse to at least one range. An empty result makes the index
        // below throw, and only the first range is used.
        Collection<Range> ranges = PeakAnalysis.parseRanges(rangeString);
        Range range = ranges.toArray(Range[]::new)[0];
        rangeInput.setValue(range);
        
        // Initializes the model to delete the water region
        getHost().getModel().setRegionDeletion(null);

        // The model is set first because the layout's refresh reads it. A null region deletion
        // means the water peak is deleted.
        buildLayout();
        bindEvents();
       }
    
    //----------------------------------------------------------------------------------------------
    /*
     * Overrides the inherited method to unbind any events added by this wizard step.
     */
    @Override
    protected void detach()
       {
        super.detach();
        unbindEvents();
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Adds the wizard step controls in the correct layout.
     */
    private void buildLayout()
       {
        // Create bindings for the range controls and add to the layout
        rangeInput.disableProperty().bind(rangeRadio.selectedProperty().not());
        rangeInput.setPrefColumnCount(7);
        HBox rangeControls = new HBox(LayoutScale.scale(0.5), rangeInput, new Label(WizardMessages.batchProcessWizRdFieldUnit$));
        rangeControls.setAlignment(Pos.BASELINE_LEFT);
        // The negative top margin pulls the range field toward its radio. The left inset of 1.8
        // nests it under the radio.
        VBox.setMargin(rangeControls, new Insets(-LayoutScale.scale(1.0), 0, 0, LayoutScale.scale(1.8)));

        // Add the step content
        VBox content = new VBox(LayoutScale.scale(2.0), waterDelRadio, rangeRadio, rangeControls);
        content.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        getChildren().add(content);
        
        // Update the view
        refresh();
       }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Adds the wizard step event bindings.
     */
    private void bindEvents()
       {
        BatchProcessSettings model = getHost().getModel();

        // Update the view as the model changes
        refreshListener = (t) -> refresh();
        // Refreshes only when the region deletion range changes.
        model.addListener(refreshListener, SettingChange.RD_RANGE);

        // Update the model as the view changes
        ActionHandler update = (e) ->
           {
            // Water deletion writes null. Range mode writes the field's current value, and
            // validation then reports whether it is usable.
            model.setRegionDeletion(waterDelRadio.isSelected() ? null : rangeInput.getValue());
            validate();
           };
        waterDelRadio.setOnAction(update);
        rangeRadio.setOnAction(update);
        rangeInput.setOnAction(update);

        // Enable live validation as the user updates the input values
        textListener = (t, o, n) -> validate();
        rangeInput.textProperty().addListener(textListener);
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Removes the wizard step event bindings.
     */
    private void unbindEvents()
       {
        getHost().getModel().removeListener(refreshListener);
        waterDelRadio.setOnAction(null);
        rangeRadio.setOnAction(null);
        rangeInput.setOnAction(null);
        rangeInput.textProperty().removeListener(textListener);
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Validates the wizard step state.
     */
    private void validate()
       {
        // The range field's validity counts only in range mode.
        boolean allValid = waterDelRadio.isSelected() || rangeInput.isValid();
        setMessage(allValid ? null : new StatusMessage(rangeInput.getErrorMessage(false), Severity.ERR));
        setValid(allValid);
       }

    //----------------------------------------------------------------------------------------------
    /*
     * Overrides the inherited method to refresh the wizard step view from the model.
     */
    @Override
    protected void refresh()
       {
        super.refresh();
        BatchProcessSettings model = getHost().getModel();
        // A null model value means water deletion. A non-null value is copied into the range
        // field.
        if (model.getRegionDeletion() == null)
           {
            waterDelRadio.setSelected(true);
           }
        else
           {
            rangeInput.setValue(model.getRegionDeletion());
           }
        validate();
       }
   }
