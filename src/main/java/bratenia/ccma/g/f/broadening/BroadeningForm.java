/*
 * Edits a line-broadening operation either as a constant value or as a target total, from which
 * the spectrum's reference-to-frequency ratio is subtracted. The constructor builds the two
 * radio-and-field rows, loads the page's current value into the active field, then attaches
 * listeners. After that, typing revalidates and toggles the Apply button, while Enter in a focused
 * field or a radio click pushes currentValue() to the page. dispose() detaches the listeners, and
 * BroadeningPage calls loadFromSpectrum() again on refresh.
 */
package bratenia.ccma.g.f.broadening;

import bratenia.ccma.application.FieldKeys;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.base.data.spectrum.operations.Broadening;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.gui.Messages;
import bratenia.ccma.gui.processor.PageForm;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class BroadeningForm extends PageForm<Broadening> {
    /**
     * Constant broadening; it may be left empty, and currentValue reads an empty field as zero.
     */
    private final NumericField valueField = new NumericField(FieldKeys.LINE_BROADENING);
    private final NumericField targetField = new NumericField(FieldKeys.MAX_LINEWIDTH, 1.2);
    private final RadioButton constantRadio = new RadioButton(Messages.lbTabBroadeningConstantLabel$);
    private final RadioButton targetRadio = new RadioButton(Messages.lbTabBroadeningTargetLabel$);
    private ChangeListener<String> textListener;
    
    public BroadeningForm(BroadeningPage page) {
        super(page);
        buildLayout();
        loadFromSpectrum();
        // Listeners are attached last so the values set while loading do not trigger validation;
        // loadFromSpectrum validates once on its own.
        bindListeners();
    }
    
    @Override
    public void dispose() {
        unbindListeners();
        super.dispose();
    }
    
    private void buildLayout() {
        valueField.nullAllowedProperty().set(true);
        valueField.setValue((Number) null);
        valueField.setPrefColumnCount(5);
        targetField.setPrefColumnCount(5);
        // Each field is editable only while its radio is selected; the ToggleGroup below lets at
        // most one radio be selected, and constantRadio starts selected.
        valueField.disableProperty().bind(constantRadio.selectedProperty().not());
        targetField.disableProperty().bind(targetRadio.selectedProperty().not());
        
        HBox hbox1 = new HBox(LayoutScale.scale(1), constantRadio, valueField, new Label(Messages.batchProcessWizLbConstantUnit$));
        // The negative left margin pulls the unit label half a scale unit toward its field.
        HBox.setMargin(hbox1.getChildren().get(2), new Insets(0, 0, 0, -LayoutScale.scale(0.5)));
        hbox1.setAlignment(Pos.BASELINE_LEFT);
        HBox hbox2 = new HBox(LayoutScale.scale(1), targetRadio, targetField, new Label(Messages.batchProcessWizLbConstantUnit$));
        HBox.setMargin(hbox2.getChildren().get(2), new Insets(0, 0, 0, -LayoutScale.scale(0.5)));
        hbox2.setAlignment(Pos.BASELINE_LEFT);
        VBox vbox = new VBox(LayoutScale.scale(2), hbox1, hbox2);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box keeps its preferred size instead
        // of stretching.
        vbox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        ToggleGroup radioGroup = new ToggleGroup();
        radioGroup.getToggles().addAll(constantRadio, targetRadio);
        constantRadio.setSelected(true);
        setContent(vbox);
    }
    
    private void bindListeners() {
        textListener = (observable, oldValue, value) -> validateInput();
        valueField.textProperty().addListener(textListener);
        targetField.textProperty().addListener(textListener);
        // The radios have no event filter, so switching mode applies the value at once; the fields
        // reach this handler only through Enter.
        ActionHandler actionHandler = event -> getPage().setValue(currentValue(), true);
        valueField.setOnAction(actionHandler);
        targetField.setOnAction(actionHandler);
        constantRadio.setOnAction(actionHandler);
        targetRadio.setOnAction(actionHandler);
        // Enter applies; a field's commit when it loses the focus does not, the Apply button applies what was typed
        for (NumericField field : new NumericField[] {valueField, targetField}) {
            // Filters run before handlers, so consuming the event here keeps an unfocused commit
            // from reaching the action handler.
            field.addEventFilter(ActionEvent.ACTION, event -> { if (!field.isFocused()) event.consume(); });
        }
    }
    
    private Broadening currentValue() {
        Spectrum spectrum = getPage().getOwner().getDocument().getSpectrum();
        Number value = valueField.getValue();
        if (targetRadio.isSelected()) {
            // Target mode enters the total; the stored broadening is the part above the spectrum's own width
            double centerPPM = spectrum.getReference().getValue() / spectrum.getFrequency();
            Number target = targetField.getValue();
            // With reference 600 and frequency 300 the ratio is 2.0, so a target of 3.5 is stored
            // as 1.5; an empty target gives null here.
            value = target == null ? null : target.doubleValue() - centerPPM;
        }
        // An empty field in either mode becomes a zero broadening, never a null value.
        if (value == null) {
            value = 0.0;
        }
        return new Broadening(value.doubleValue(), spectrum.getHeader());
    }
    
    /**
     * Removes the text listener and clears the action handlers that bindListeners set, so the form
     * stops reacting to input after disposal.
     */
    private void unbindListeners() {
        valueField.textProperty().removeListener(textListener);
        targetField.textProperty().removeListener(textListener);
        constantRadio.setOnAction(null);
        targetRadio.setOnAction(null);
        valueField.setOnAction(null);
        targetField.setOnAction(null);
    }
    
    void loadFromSpectrum() {
        Spectrum spectrum = getPage().getOwner().getDocument().getSpectrum();
        double centerPPM = spectrum.getReference().getValue() / spectrum.getFrequency();
        // The factory is rebuilt on each load because it is built from the current spectrum's
        // ratio.
        IntegerValueFactory factory = IntegerValueFactory.create(centerPPM, 1000, 2, 6);
        targetField.valueFactoryProperty().set(factory);
        Broadening value = getPage().getValue();
        // Adding the ratio back inverts currentValue's subtraction, so a stored 1.5 with ratio 2.0
        // shows as 3.5. Only the selected mode's field is filled, which is the constant field on
        // the first load.
        if (targetRadio.isSelected()) {
            targetField.setValue(value.getValue() + centerPPM);
        } else {
            valueField.setValue(value.getValue());
        }
        validateInput();
    }
    
    private void validateInput() {
        // Only the selected mode's field decides the message and the button; the validity of the
        // other field is ignored.
        boolean valueValid = valueField.isValid();
        boolean targetValid = targetField.isValid();
        if (constantRadio.isSelected()) {
            if (valueValid) {
                clearMessage();
            } else {
                String errMsg = valueField.getErrorMessage(false);
                getMessageBar().show(errMsg, Severity.ERR);
            }
            // Apply stays disabled while the field is invalid or while canApply rejects the value
            // that currentValue builds.
            getActionButton().setDisable(!valueValid || !canApply(currentValue()));
        } else {
            if (targetValid) {
                clearMessage();
            } else {
                String errMsg = targetField.getErrorMessage(false);
                getMessageBar().show(errMsg, Severity.ERR);
            }
            getActionButton().setDisable(!targetValid || !canApply(currentValue()));
        }
    }
    
}
