/*
 * Builds the optimizer settings page of a batch wizard: region inclusion, exclusion and weighting,
 * bin size, overfitting penalty, and a choice between unconstrained and fixed-value concentration.
 * Starting values are read from the host model's region source when the page is created and loaded
 * into the controls. Each control's action handler and the shared radio handler write values back
 * to that region source. Text edits, LINEAR_FITTING model events, page changes and radio toggles
 * all call validateInputs, which sets the page message and validity. The constructor must build
 * the controls before binding listeners, and detach removes the bindings again.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.Messages;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.common.ui.controls.StyledTooltip;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.ui.controls.fields.RegionListField;
import bratenia.ccma.common.ui.controls.fields.WeightedRegionField;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.PageListener;
import bratenia.ccma.core.ui.panes.TitledBox;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.util.TextFlowFactory;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.ph.csi.RangeUnit;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.actions.fitting.linear.RegionWeight;
import bratenia.utils.Strings2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Wizard page for the optimizer settings.
 */
final class OptimizerSettingPane extends ConfigurablePage<BatchEditConfig>
{
    /**
     * Field initializers run after the super constructor returns, so getHost() already holds the
     * owner passed to super and its model can be read here.
     */
    private final int binSize = getHost().getModel().getRegionSource().getBinSize();
    private final double overfittingPenalty = getHost().getModel().getRegionSource().getOverfittingPenalty();
    private final double potConcentration = getHost().getModel().getRegionSource().getPotConcentration();
    private final Range[] includedRegions = getHost().getModel().getRegionSource().getIncludedRegions();
    private final Range[] excludedRegions = getHost().getModel().getRegionSource().getExcludedRegions();
    /**
     * Not final: only this array is passed to the weight editor; the edited weights go back
     * through the action handler, not through this field.
     */
    private RegionWeight[] regionWeights = getHost().getModel().getRegionSource().getRegionWeights();

    private NumericField binSizeField;
    private NumericField penaltyField;
    private RegionListField includedField;
    private RegionListField excludedField;
    private WeightedRegionField weightField;
    private final RadioButton unconstrainedRadio = new RadioButton(Messages.unconstrainedLabel$);
    private final RadioButton useRadio = new RadioButton(Messages.useLabel$);
    private NumericField potConcField;
    private ModelListener fittingListener;
    private PageListener pageListener;
    private ChangeListener<String> textListener;

    /**
     * Constructs the Page.
     * @param context batchcontext
     * @param owner pageHost
     * @param title Page title.
     */
    public OptimizerSettingPane(BatchContext context, PageHost<BatchEditConfig> owner, String title)
    {
        super("optimizer setting", owner, title);
        Preconditions.checkNotNull(context);

        // Create both radio buttons
        ToggleGroup radioGroup = new ToggleGroup();
        // Grouping the two radios means selecting one deselects the other, so exactly one
        // concentration mode is active once buildControls selects a default.
        radioGroup.getToggles().addAll(new Toggle[]{unconstrainedRadio, useRadio});

        // Set default included region to user's active range, if one exists.
        if (context.getUnitConfig().getValue(RangeUnit.PPM) != null )
        {
            // Writes into slot 0 of the array read from the region source, so that array must have
            // at least one element, or this throws ArrayIndexOutOfBoundsException.
            includedRegions[0] = context.getUnitConfig().getValue(RangeUnit.PPM);
        }
        // This order is required: bindListeners and validateInputs dereference the fields that
        // buildControls creates, and would throw NullPointerException if they ran first.
        buildControls();
        bindListeners();
        // Runs once without any user input so the page's message and validity reflect the starting
        // values.
        validateInputs();
    }

    @Override
    protected void detach()
    {
        // Called when the page leaves the wizard, so its listeners stop writing into the shared
        // model.
        unbindListeners();
    }

    private void buildControls()
    {
        IntegerValueFactory binSizeFactory = IntegerValueFactory.create(1, 64);
        binSizeField = new NumericField(binSizeFactory);
        IntegerValueFactory penaltyFactory = IntegerValueFactory.create(1.0, 64.0, 2, 2);
        penaltyField = new NumericField(penaltyFactory);
        IntegerValueFactory potConcFactory = IntegerValueFactory.create(1.0, 20.0, 2, 2);
        potConcField = new NumericField(potConcFactory);
        potConcField.setAlignment(Pos.CENTER);
        Range spanRange = Range.UNBOUNDED;

        // Create the help tooltips.
        Tooltip inclusionToolTip = new StyledTooltip();
        inclusionToolTip.setStyle("\n"
                + "    -fx-border-width: 5px;\n"
                + "    -fx-font-size: 14px ;\n"
                + "    -fx-background-radius: 4;\n"
                + "    -fx-border-radius: 4;\n"
                + "");

        inclusionToolTip.setText(Messages.inclusionRegionToolTipLabel$);
        Tooltip exclusionToolTip = new StyledTooltip();
        exclusionToolTip.setText(Messages.exclusionRegionToolTipLabel$);
        exclusionToolTip.setStyle("\n"
                + "    -fx-border-width: 5px;\n"
                + "    -fx-font-size: 14px ;\n"
                + "    -fx-background-radius: 4;\n"
                + "    -fx-border-radius: 4;\n"
                + "");
        Tooltip weightToolTip = new StyledTooltip();
        weightToolTip.setText(Messages.weightRegionToolTipLabel$);
        weightToolTip.setStyle("\n"
                + "    -fx-border-width: 5px;\n"
                + "    -fx-font-size: 14px ;\n"
                + "    -fx-background-radius: 4;\n"
                + "    -fx-border-radius: 4;\n"
                + "");

        // Create input
        Image help = ImageLoader.load("/graphics/icons/common/24x24/help.png");
        // Both region lists use an unbounded span, so any range the field accepts is allowed
        // regardless of its position.
        includedField = new RegionListField(includedRegions, spanRange);
        includedField.setHelpIcon(help, inclusionToolTip);
        includedField.setMinWidth(430);
        excludedField = new RegionListField(excludedRegions, spanRange);
        excludedField.setHelpIcon(help, exclusionToolTip);
        // Weights are bounded below by zero with no upper limit, so negative weights are outside
        // the allowed range.
        weightField = new WeightedRegionField(regionWeights, new Range(0, Double.POSITIVE_INFINITY));
        weightField.setHelpIcon(help, weightToolTip);

        // Initialize components with their respective setting model values
        binSizeField.setValue(binSize);
        binSizeField.setPrefColumnCount(3);
        penaltyField.setValue(overfittingPenalty);
        penaltyField.setPrefColumnCount(3);


        // Only these fitting operations show the weight editor, the concentration options and the
        // guide message; any other operation, such as ALIGN_SPECTRA, gets only the include and
        // exclude lists.
        EnumSet<BatchEditConfig.Operation> operations = EnumSet.of(
                BatchEditConfig.Operation.LINEAR_FIT,
                BatchEditConfig.Operation.LINEAR_FIT_SELECTED,
                BatchEditConfig.Operation.AUTO_FIT,
                BatchEditConfig.Operation.LEGACYAUTO_FIT
        );

        // Just for Alignment, we don't need some controls
        // Region Selection Area (Upper Area)
        VBox vbInclude = new VBox(LayoutScale.scale(0.5),
                new Label(Messages.includedRegionsLabel$),
                includedField
        );
        VBox vbExclude = new VBox(LayoutScale.scale(0.5),
                new Label(Messages.excludedRegionsLabel$),
                excludedField
        );
        VBox vbWeightEdit = new VBox(LayoutScale.scale(0.5),
                new Label(Messages.weightRegionsLabel$),
                weightField
        );

        GridPane glFitting = new GridPane();
        glFitting.setHgap(LayoutScale.scale(0.5));
        glFitting.setVgap(LayoutScale.scale(1));
        glFitting.add(new Label(Messages.binSizeLabel$), 0, 0);
        glFitting.add(binSizeField, 1, 0);
        glFitting.add(new Label(Messages.overfittingPenaltyLabel$), 2, 0);
        glFitting.add(penaltyField, 3, 0);

        // Create HBoxes that place each label beside its input
        HBox binSizeHbox = new HBox(LayoutScale.scale(0.5), new Label(Messages.binSizeLabel$), binSizeField);
        binSizeHbox.setAlignment(Pos.CENTER_LEFT);
        HBox penaltyHbox = new HBox(LayoutScale.scale(0.5), new Label(Messages.overfittingPenaltyLabel$),
                penaltyField);
        penaltyHbox.setAlignment(Pos.CENTER_LEFT);
        HBox concentrationSettingRow = new HBox(
                LayoutScale.scale(0.1), useRadio, potConcField, new Label(Messages.potConcLineLabel$));
        concentrationSettingRow.setAlignment(Pos.BASELINE_LEFT);
        Label concentrationOptionLabel = new Label(Messages.concOptionsLabel$);

        // Add the hBoxes to the vBox
        VBox concentrationOptionsVbox = new VBox(LayoutScale.scale(1),
                binSizeHbox,
                penaltyHbox,
                concentrationOptionLabel,
                unconstrainedRadio,
                concentrationSettingRow);

        // Add spacing between concentrationOptionsVbox objects
        VBox.setMargin(concentrationOptionLabel, new Insets(LayoutScale.scale(1), 0, 0, 0));
        VBox.setMargin(concentrationOptionLabel, new Insets(LayoutScale.scale(1), 0, 0, 0));
        VBox.setMargin(unconstrainedRadio, new Insets(0, 0, 0, LayoutScale.scale(1)));

        VBox.setMargin(concentrationSettingRow, new Insets(0, 0, 0, LayoutScale.scale(1)));


        // Decide which controls fit together vertically depending on the wizard's operation
        VBox regionSelectionVBox;

        // If else statement set existence of region weight area in the region selection section
        if (operations.contains(getHost().getModel().getOperation()))
        {
            // For example, with LINEAR_FIT the region box stacks include, exclude and weight
            // editors; with ALIGN_SPECTRA the next branch stacks only include and exclude.
            regionSelectionVBox = new VBox(LayoutScale.scale(1), vbInclude, vbExclude, vbWeightEdit);
        }
        else
        {
            regionSelectionVBox = new VBox(LayoutScale.scale(1), vbInclude, vbExclude);
        }
        TitledBox region = new TitledBox(Messages.regionSelectionLabel$, regionSelectionVBox);
        region.setMinWidth(LayoutScale.scale(49));
        TitledBox conc = new TitledBox(Messages.concFittingOptionsLabel$, concentrationOptionsVbox);
        conc.setMinWidth(LayoutScale.scale(49));

        // Create a user guideline. Set default text to be only the warning user guide line.
        String userGuideText = "\n" + Strings2.format(Messages.batchLinearFitUserGuideRef$,
                new Object[]{"https://docs.example/support/suite/27.0/#profiler.profileTool.completeAutofit?profiler.automaticFit"});
        BatchEditConfig model = this.getHost().getModel();
        // Every branch below replaces this empty flow, so its only role is to give the variable a
        // starting value.
        TextFlow userGuideLine = TextFlowFactory.create("");

        // Decide if warning should contain multiple warnings or just the userGuideLine.
        if (model.getOperation() != BatchEditConfig.Operation.AUTO_FIT)
        {
            // Determine if userGuideLine should have selected compounds only.
            if (this.getHost().getModel().isCompoundSrcAll())
            {
                // The bracketed bold prefix is a marker interpreted by TextFlowFactory. Which
                // warning is shown depends on whether all compounds are the source: all compounds
                // get the first warning, a selection gets the second.
                userGuideLine =
                        TextFlowFactory.create("[bold|" + Messages.linearFitWarning1Label$ + "]" + userGuideText);
            }
            else
            {
                userGuideLine =
                        TextFlowFactory.create("[bold|" + Messages.linearFitWarning2Label$ + "]" + userGuideText);
            }
        }
        else
        {
            // AUTO_FIT shows the guide reference alone, with no bold warning in front of it.
            userGuideLine = TextFlowFactory.create(userGuideText);
        }
        userGuideLine.setMaxWidth(LayoutScale.scale(45));

        // Place the userGuideText inside another node that holds it and a warning icon.
        Image warning = ImageLoader.load("/graphics/icons/common/48x48/warning.png");
        ImageView exclamationIcon = new ImageView();
        // The viewport covers the full 48 by 48 icon.
        exclamationIcon.setViewport(new Rectangle2D(0, 0, 48, 48));
        exclamationIcon.setImage(warning);

        HBox messageBox = new HBox(LayoutScale.scale(0.5), exclamationIcon, userGuideLine);
        VBox inputContainer;

        // Only fitting operations show the concentration options and the user guide
        if (operations.contains(model.getOperation()))
        {
                // Only here are the concentration box and the message box added. For other
                // operations they are built but never shown, though validateInputs still checks
                // their fields.
                inputContainer = new VBox(LayoutScale.scale(1), region, conc, messageBox);
        }
        else
        {
            inputContainer = new VBox(LayoutScale.scale(1), region);
        }
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the container never grows wider
        // than its preferred width.
        inputContainer.setMaxWidth(Double.NEGATIVE_INFINITY);
        inputContainer.setAlignment(Pos.CENTER_LEFT);


        // Update potConcField to match the saved potConcentration field
        potConcField.setValue(potConcentration);

        // Restores the saved radio choice. The unconstrained case also disables the concentration
        // field, which makes validateInputs skip that field.
        if (model.getRegionSource().isUseRadio())
        {
            useRadio.setSelected(true);
        }
        else
        {
            unconstrainedRadio.setSelected(true);
            potConcField.setDisable(true);
        }
        // Add the regionSelectionArea to the page
        this.getChildren().addAll(inputContainer);
    }



    /**
     * Text listeners only revalidate. The model changes only when a field fires its action event,
     * so text the user has typed but not yet committed stays out of the model.
     */
    private void bindListeners()
    {
        final BatchEditConfig model;
        model = getHost().getModel();

        // Update ok button enablement when input changes
        textListener = (observable, oldValue, newValue) -> validateInputs();
        includedField.textProperty().addListener(textListener);
        excludedField.textProperty().addListener(textListener);
        weightField.textProperty().addListener(textListener);
        binSizeField.textProperty().addListener(textListener);
        penaltyField.textProperty().addListener(textListener);
        potConcField.textProperty().addListener(textListener);

        // Update model with inputs
        includedField.setOnAction((ActionEvent event) ->
        {
            // Each handler reads the field's current parsed value at the moment its action fires
            // and stores it in the region source.
            model.getRegionSource().setIncludedRegions(includedField.getRanges()

            );
        });
        excludedField.setOnAction((ActionEvent event) ->
        {
            model.getRegionSource().setExcludedRegions(excludedField.getRanges());
        });
        weightField.setOnAction((ActionEvent event) ->
        {
            model.getRegionSource().setRegionWeights(weightField.getRegionWeights());
        });
        binSizeField.setOnAction((ActionEvent event) ->
        {
            Number value = binSizeField.getValue();
            // The bin size is stored as an int, so any fractional part of the field's Number is
            // dropped by intValue().
            model.getRegionSource().setBinSize(value.intValue());
        });
        penaltyField.setOnAction((ActionEvent event) ->
        {
            Number value = penaltyField.getValue();
            model.getRegionSource().setOverfittingPenalty(value.doubleValue());
        });
        potConcField.setOnAction((ActionEvent event) ->
        {
            Number value = potConcField.getValue();
            model.getRegionSource().setPotConcentration(value.doubleValue());
        });

        // Update the ok button enablement if the input types or availability could change.
        fittingListener = modelEvent -> validateInputs();
        // Registered only for LINEAR_FITTING changes, so other kinds of model change do not
        // revalidate this page.
        model.addListener(fittingListener, BatchEditConfig.ChangeType.LINEAR_FITTING);

        // Kept in a field so unbindListeners can remove exactly this instance.
        pageListener = new PageListener()
        {
            @Override
            public void onChange()
            {
                validateInputs();
            }
        };

        // One handler serves both radios: it saves which radio is selected, enables the
        // concentration field only for the fixed-value choice, and revalidates, since disabling
        // that field changes whether it is checked.
        ActionHandler actionHandler = event ->
        {
            // Saves the state of the radio buttons in the model.
            model.getRegionSource().setUseRadio(useRadio.isSelected());

            // Disables or enables the potential concentration input depending on the selected radio button.
            if (useRadio.isSelected())
            {
                potConcField.setDisable(false);
            }
            else
            {
                potConcField.setDisable(true);
            }
            // Needed because disabling or enabling the concentration field does not change its
            // text, so the text listener alone would not revalidate.
            validateInputs();
        };

        // Sets the onAction method to be the actionhandler method that saves the state
        // of the radio button when the radio button is active
        unconstrainedRadio.setOnAction(actionHandler);
        useRadio.setOnAction(actionHandler);


        // Page changes revalidate the inputs, so the page's validity matches the current input
        // values.
        addPageListener(pageListener);
    }

    /**
     * Removes the action handlers, so later field actions no longer write into the model. It also
     * removes the model and page listeners, using the same instances that bindListeners stored.
     */
    private void unbindListeners()
    {
        // Stop updating the model from the inputs
        binSizeField.setOnAction(null);
        penaltyField.setOnAction(null);
        includedField.setOnAction(null);
        excludedField.setOnAction(null);
        weightField.setOnAction(null);
        potConcField.setOnAction(null);

        // Stop listening for fitting changes.
        getHost().getModel().removeListener(fittingListener);

        removePageListener(pageListener);
    }

    /**
     * Clears the message first, then checks the fields in a fixed order and reports only the first
     * failure. For example, if both bin size and penalty are invalid, only the bin size error is
     * shown; once every check passes, the message stays cleared and the page is marked valid.
     */
    private void validateInputs()
    {
        boolean valid = true;
        setMessage(null);

        if (!binSizeField.isValid())
        {
            valid = false;
            setMessage(new StatusMessage(binSizeField.getErrorMessage(false), Severity.ERR));
        }
        else if (!penaltyField.isValid())
        {
            valid = false;
            setMessage(new StatusMessage(penaltyField.getErrorMessage(false), Severity.ERR));
        }
        else if (!includedField.isValid())
        {
            valid = false;
            setMessage(new StatusMessage(includedField.getErrorMessage(false), Severity.ERR));
        }
        else if (!excludedField.isValid())
        {
            valid = false;
            setMessage(new StatusMessage(excludedField.getErrorMessage(false), Severity.ERR));
        }
        else if (!weightField.isValid())
        {
            valid = false;
            setMessage(new StatusMessage(weightField.getErrorMessage(false), Severity.ERR));
        }
        else if (!potConcField.isDisabled() && !potConcField.isValid())
        {
                valid = false;
                setMessage(new StatusMessage(potConcField.getErrorMessage(false), Severity.ERR));
        }
        setValid(valid);
    }
}
