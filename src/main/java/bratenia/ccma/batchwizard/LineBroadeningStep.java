package bratenia.ccma.batchwizard;

import bratenia.ccma.application.FieldKeys;
import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.gui.WizardMessages;
import bratenia.ccma.batchwizard.BatchProcessSettings.LineBroadeningSettings;
import bratenia.ccma.batchwizard.BatchProcessSettings.ProcessingStep;
import bratenia.ccma.batchwizard.BatchProcessSettings.SettingChange;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

//--------------------------------------------------------------------------------------------------
/**
 *
 * Batch processing wizard step that configures the line broadening settings to apply
 * to spectra prior to quantification.
 *
 */
final class LineBroadeningStep extends WizardStep
   {
    /**
     * The radio button for using a constant line broadening setting.
     */
    private final RadioButton constantRadio = new RadioButton(WizardMessages.batchProcessWizLbConstantLabel$);  // NON-NLS

    /**
     * The radio button for using a target maximum line width.
     */
    private final RadioButton targetRadio = new RadioButton(WizardMessages.batchProcessWizLbTargetLabel$);  // NON-NLS

    /**
     * The input field for the constant line broadening setting.
     */
    private final NumericField constantInput = new NumericField(FieldKeys.LINE_BROADENING, 0.5);

    /**
     * The input field for the target maximum line width.
     */
    private final NumericField targetInput = new NumericField(FieldKeys.MAX_LINEWIDTH, 1.2);

    /**
     * A label that shows a warning with an icon.
     */
    Label warningLabel = new Label(WizardMessages.batchProcessWizLbWarning$);

    /**
     * The listener used to monitor the relevant line broadening model settings.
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
     *           The task host.
     */
    LineBroadeningStep(PageHost<BatchProcessSettings> host)
       {
        super("lbSettingsStep", host, WizardMessages.batchProcessWizLbSummary$);  // NON-NLS

        // The group makes the two radio buttons mutually exclusive. It is not stored in a field
        // because adding the toggles sets each button's toggle group, which keeps it reachable.
        new ToggleGroup().getToggles().addAll(constantRadio, targetRadio);

        // Initializes the model with the default line broadening settings
        BatchProcessSettings model = getHost().getModel();
        // Seeds the model with constant mode and the same 0.5 and 1.2 defaults as the input
        // fields. This runs before buildLayout because its refresh reads these settings back into
        // the controls.
        model.setLineBroadening(new LineBroadeningSettings(true, 0.5, 1.2));
        constantRadio.setSelected(true);
        buildLayout();
        // Listeners are added only after the layout's initial refresh, so setting the field values
        // there does not fire the text listener or write to the model.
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
        // Removes this step's listeners from the shared model so a detached step no longer
        // refreshes on model changes.
        unbindEvents();
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Adds the wizard step controls in the correct layout.
     */
    private void buildLayout()
       {
        constantInput.setPrefColumnCount(5);
        targetInput.setPrefColumnCount(5);

        // Each input is editable only while its own mode is selected, and the warning shows only
        // in target mode.
        constantInput.disableProperty().bind(constantRadio.selectedProperty().not());
        targetInput.disableProperty().bind(targetRadio.selectedProperty().not());
        warningLabel.visibleProperty().bind(targetRadio.selectedProperty());

        // Adds a warning icon
        Image image = ImageLoader.load("/graphics/icons/common/16x16/warning.png");  // NON-NLS
        ImageView icon = new ImageView(image);
        warningLabel.setGraphic(icon);

        // Adds the constant line broadening controls
        HBox constantRow = new HBox(LayoutScale.scale(1.0),
                                    constantRadio,
                                    constantInput,
                                    new Label(WizardMessages.batchProcessWizLbConstantUnit$));
        // Child 2 is the unit label, so this depends on the constructor argument order. The
        // negative margin cancels half of the 1.0 spacing to sit the unit closer to the field.
        HBox.setMargin(constantRow.getChildren().get(2), new Insets(0, 0, 0, -LayoutScale.scale(0.5)));
        constantRow.setAlignment(Pos.BASELINE_LEFT);

        // Adds the target maximum linewidth controls
        HBox targetRow = new HBox(LayoutScale.scale(1.0),
                                  targetRadio,
                                  targetInput,
                                  new Label(WizardMessages.batchProcessWizLbConstantUnit$));
        HBox.setMargin(targetRow.getChildren().get(2), new Insets(0, 0, 0, -LayoutScale.scale(0.5)));
        targetRow.setAlignment(Pos.BASELINE_LEFT);

        // Adds the step content
        VBox content = new VBox(LayoutScale.scale(2.0),
                                new Label(WizardMessages.batchProcessWizLbLabelTxt$),
                                constantRow,
                                targetRow,
                                warningLabel);
        // Keeps the content at its preferred size instead of stretching to fill the step.
        content.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        getChildren().add(content);

        // Initializes the control values and displays
        refresh();
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Adds the wizard step event bindings.
     */
    private void bindEvents()
       {
        BatchProcessSettings settings = getHost().getModel();

        // Updates the view as the model changes
        refreshListener = (t) -> refresh();
        // Refreshes only on line broadening changes, not on every model change.
        settings.addListener(refreshListener, SettingChange.LB_SETTINGS);

        // Updates the model as the view changes
        ActionHandler update = (e) ->
           {
            // While the step is invalid the model keeps its previous settings. Typing alone only
            // revalidates, and the model is written on these actions.
            if (isValid())
               {
                settings.setLineBroadening(buildSettings());
               }
           };
        constantRadio.setOnAction(update);
        targetRadio.setOnAction(update);
        constantInput.setOnAction(update);
        targetInput.setOnAction(update);

        // Enables live validation as the user updates the input values
        textListener = (t, o, n) -> validate();
        constantInput.textProperty().addListener(textListener);
        targetInput.textProperty().addListener(textListener);
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Removes the wizard step event bindings.
     */
    private void unbindEvents()
       {
        getHost().getModel().removeListener(refreshListener);
        constantRadio.setOnAction(null);
        targetRadio.setOnAction(null);
        constantInput.setOnAction(null);
        targetInput.setOnAction(null);
        constantInput.textProperty().removeListener(textListener);
        targetInput.textProperty().removeListener(textListener);
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Builds the line broadening settings from the current step control values.
     *
     * @return  The line broadening settings from the current step control values.
     */
    private LineBroadeningSettings buildSettings()
       {
        boolean constant = constantRadio.isSelected();
        // Both values are stored whatever the mode, so switching modes keeps the other value.
        // getValue is read only after the validity check above.
        Double constantValue = constantInput.getValue().doubleValue();
        Double targetValue = targetInput.getValue().doubleValue();
        return new LineBroadeningSettings(constant, constantValue, targetValue);
       }

    //----------------------------------------------------------------------------------------------
    /**
     * Validates the wizard step state.
     */
    private void validate()
       {
        boolean v1 = constantInput.isValid();
        boolean v2 = targetInput.isValid();
        // When both fields are invalid, only the constant field's error is shown.
        if (v1 && v2)
           {
            setMessage(null);
           }
        else if (!v1)
           {
            setMessage(constantInput.getErrorMessage(false), Severity.ERR);
           }
        else if (!v2)
           {
            setMessage(targetInput.getErrorMessage(false), Severity.ERR);
           }
        setValid(v1 && v2);
       }

    //----------------------------------------------------------------------------------------------
    /*
     * Overrides the inherited method to refresh the wizard step view from the model.
     */
    @Override
    protected void refresh()
       {
        super.refresh();
        BatchProcessSettings settings = getHost().getModel();
        LineBroadeningSettings lineBroadeningSettings = settings.getLineBroadening();
        // The controls are loaded from the model only while line broadening is among the
        // processing steps. Otherwise they keep their current values.
        if (settings.getProcessingSteps().contains(ProcessingStep.LINE_BROADENING))
           {
            constantRadio.setSelected(lineBroadeningSettings.isConstant());
            // A null value leaves the field's current text as it is.
            if (lineBroadeningSettings.lineBroadening != null)
               {
                constantInput.setValue(lineBroadeningSettings.lineBroadening);
               }
            if (lineBroadeningSettings.maxLinewidth != null)
               {
                targetInput.setValue(lineBroadeningSettings.maxLinewidth);
               }
           }
        // Validation always runs so the step's validity matches the current text, even when the
        // controls were not reloaded.
        validate();
       }
   }
