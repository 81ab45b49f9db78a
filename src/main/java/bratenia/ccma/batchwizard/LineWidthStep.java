package bratenia.ccma.batchwizard;

import bratenia.ccma.application.FieldKeys;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.gui.WizardMessages;
import bratenia.ccma.batchwizard.BatchProcessSettings.SettingChange;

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
 * Batch processing wizard step that controls the line width to shim to. 
 * 
 */
final class LineWidthStep extends WizardStep
   {
    /**
     * The radio button for not using a fixed line width.
     */
    private final RadioButton noLineWidthRadio = new RadioButton(WizardMessages.batchProcessWizScNoLineWidthChoice$);
    
    /**
     * The radio button for using a fixed line width.
     */
    private final RadioButton lineWidthRadio = new RadioButton(WizardMessages.batchProcessWizScLineWidthChoice$);

    /**
     * The input field for the fixed line width.
     */
    private final NumericField lineWidthInput = new NumericField(FieldKeys.SHIM_LINEWIDTH, 1.2);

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
    LineWidthStep(BatchProcessWizard host)
       {
        super("scSettingsStep", host, WizardMessages.batchProcessWizScSummary$);  // NON-NLS

        // The group makes the two choices mutually exclusive.
        new ToggleGroup().getToggles().addAll(noLineWidthRadio, lineWidthRadio);
        // The selected radio and the null model value below both mean no fixed line width, so view
        // and model start out agreeing.
        noLineWidthRadio.setSelected(true);

        // Initializes the model with no fixed line width
        getHost().getModel().setShimLinewidth(null);

        // The model is set first because the layout's refresh reads it.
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
        lineWidthInput.setPrefColumnCount(6);
        // The line width field is editable only in fixed line width mode.
        lineWidthInput.disableProperty().bind(lineWidthRadio.selectedProperty().not());
        HBox singleLineWidthRow = new HBox(LayoutScale.scale(1.0),
                                           lineWidthRadio,
                                           lineWidthInput,
                                           new Label(WizardMessages.batchProcessWizScLineWidthUnit$));
        // Child 2 is the unit label. The negative margin cancels half of the 1.0 spacing to sit
        // the unit closer to the field.
        HBox.setMargin(singleLineWidthRow.getChildren().get(2), new Insets(0, 0, 0, -LayoutScale.scale(0.5)));
        singleLineWidthRow.setAlignment(Pos.BASELINE_LEFT);

        // Add the step content
        VBox content = new VBox(LayoutScale.scale(2.0),
                                new Label(WizardMessages.batchProcessWizScDescription$),
                                noLineWidthRadio,
                                singleLineWidthRow);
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
        // Refreshes only when the shim line width setting changes.
        model.addListener(refreshListener, SettingChange.SC_LINEWIDTH);

        // Update the model as the view changes
        ActionHandler update = (e) ->
           {
            // Choosing no fixed width always writes null, whatever the field holds. Fixed mode
            // writes only a valid value and otherwise leaves the model as it was.
            if (!lineWidthRadio.isSelected() || lineWidthInput.isValid())
               {
                model.setShimLinewidth(lineWidthRadio.isSelected() ?
                                       (Double) lineWidthInput.getValue().doubleValue() : null);
               }
            // Revalidates after every action, because switching radios changes whether the field
            // counts.
            validate();
           };
        noLineWidthRadio.setOnAction(update);
        lineWidthRadio.setOnAction(update);
        lineWidthInput.setOnAction(update);

        // Enable live validation as the user updates the input values
        textListener = (t, o, n) -> validate();
        lineWidthInput.textProperty().addListener(textListener);
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Removes the wizard step event bindings.
     */
    private void unbindEvents()
       {
        getHost().getModel().removeListener(refreshListener);
        noLineWidthRadio.setOnAction(null);
        lineWidthRadio.setOnAction(null);
        lineWidthInput.setOnAction(null);
        lineWidthInput.textProperty().removeListener(textListener);
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Validates the wizard step state.
     */
    private void validate()
       {
        // The field's validity counts only while fixed line width is selected.
        boolean allValid = !lineWidthRadio.isSelected() || lineWidthInput.isValid();
        setMessage(allValid ? null : new StatusMessage(lineWidthInput.getErrorMessage(false), Severity.ERR));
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
        // A null model value means no fixed line width.
        noLineWidthRadio.setSelected(model.getShimLinewidth() == null);
        
        if (model.getShimLinewidth() != null)
           {
            // When the model value is null, the field keeps its text, so the last width reappears
            // when fixed mode is chosen again.
            lineWidthInput.setValue(model.getShimLinewidth());
           }
        
        validate();
       }
   }
