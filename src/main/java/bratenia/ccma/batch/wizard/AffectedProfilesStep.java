/*
 * Wizard page where the user picks which profiles a batch edit applies to: the main profile only,
 * all profiles, a specific set typed into a number field, or a new profile (offered only on
 * import). Each radio button writes its scope into the shared BatchEditConfig model. The number
 * field's entry is written as deletion indices when the field fires its action. Validity is
 * recomputed on model edits, page changes and every keystroke, and that recomputation also
 * re-selects the button matching the model's scope, so the model drives the buttons. Listeners
 * attached at construction are removed again in detach.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.controls.StyledTooltip;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.PageListener;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.panes.TitledBox;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.Operation;
import bratenia.utils.ranges.IntRange;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AffectedProfilesStep extends ConfigurablePage<BatchEditConfig> {

    private final RadioButton mainProfileButton = new RadioButton(BatchMessages.batchEditOnlyMainProfileLabel$);
    private final RadioButton allProfilesButton = new RadioButton(BatchMessages.batchEditAllProfileLabel$);
    private final RadioButton specificProfilesButton = new RadioButton(BatchMessages.batchEditSpecificProfilesLabel$);
    private final RadioButton newProfileButton = new RadioButton(BatchMessages.batchEditNewProfileLabel$);

    private final NumberField specificProfilesField;
    /**
     * Single-element array holding the range 2 to 20, set in the constructor; the array itself is
     * handed to the NumberField together with a second range of 1 to 1000.
     */
    private IntRange[] countRange = new IntRange[1];

    /**
     * Kept in fields so unbindListeners can remove the same instances that bindListeners
     * registered.
     */
    private ModelListener editListener;
    private PageListener refreshHandler;
    private ChangeListener<String> textListener;

    public AffectedProfilesStep(PageHost<BatchEditConfig> host) {
        // The title depends on the operation: chemical-shift extraction gets its own title, every
        // other operation gets the generic one.
        super("chooseAffectedProfileStep", host, host.getModel().getOperation() == Operation.CHEM_SHIFT_EXTRACTION ? BatchMessages.batchEditAffectedProfileTitle2$ : BatchMessages.batchEditAffectedProfileTitle$);

        countRange[0] = new IntRange(2, 20);

        specificProfilesField = new NumberField(countRange, new IntRange(1, 1000));

        // Order matters: buildLayout creates the toggle group and the field binding before
        // bindListeners hooks handlers onto those controls, and refreshValidity runs last so the
        // initial button selection and message reflect the model's current scope.
        buildLayout();

        bindListeners();

        refreshValidity();

    }

    @Override
    protected void detach() {
        // Undoes every registration made in bindListeners, so a detached page no longer reacts to
        // the model, the field or page changes.
        unbindListeners();
    }

    private void buildLayout() {

        // The field is editable only while the specific-profiles button is selected; the binding
        // follows any selection change, including one made by refreshValidity.
        specificProfilesField.disableProperty().bind(Bindings.not(specificProfilesButton.selectedProperty()));

        Tooltip delTip = new StyledTooltip();
        delTip.setStyle("\n" + "    -fx-border-width: 5px;\n" + "    -fx-font-size: 14px ;\n" + "    -fx-background-radius: 4;\n" + "    -fx-border-radius: 4;\n");

        // Fills the deletion tip's placeholder with " edited"; the same tooltip object is reused
        // for the help icon below.
        delTip.setText(BatchMessages.printf(BatchMessages.batchEditDeleteProfilesTip$, " edited"));

        specificProfilesField.setTooltip(delTip);

        Image helpImg = ImageLoader.load("/graphics/icons/common/24x24/help.png");
        specificProfilesField.setHelpIcon(helpImg, delTip);

        // Grouping makes the four buttons mutually exclusive; the group is not stored, but adding
        // a toggle to it sets that toggle's group, so the membership persists.
        new ToggleGroup().getToggles().addAll(mainProfileButton, allProfilesButton, specificProfilesButton, newProfileButton);

        String title;
        // Box title by operation: import and chemical-shift extraction have their own wording, and
        // all others share the default.
        switch (getHost().getModel().getOperation()) {
        case IMPORT_PROFILE:
            title = BatchMessages.batchEditAffectedProfileGrPaneImportProfile$;
            break;
        case CHEM_SHIFT_EXTRACTION:
            title = BatchMessages.batchEditExtractedChemShiftsProfile$;
            break;
        default:
            title = BatchMessages.batchEditAffectedProfileGrPaneDefault$;
        }

        HBox specificProfilesRow = new HBox(LayoutScale.scale(1.0), specificProfilesButton, specificProfilesField);
        specificProfilesRow.setAlignment(Pos.BASELINE_LEFT);
        VBox group;
        // The new-profile option is laid out only for IMPORT_PROFILE; for other operations the
        // button stays in the toggle group but is never shown.
        if (getHost().getModel().getOperation() == Operation.IMPORT_PROFILE) {
            group = new VBox(LayoutScale.scale(2.25), mainProfileButton, allProfilesButton, specificProfilesRow, newProfileButton);
        } else {
            group = new VBox(LayoutScale.scale(2.25), mainProfileButton, allProfilesButton, specificProfilesRow);
        }
        group.setAlignment(Pos.BASELINE_LEFT);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the group never grows beyond its
        // preferred size.
        group.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        TitledBox box = new TitledBox(title, group);
        box.setMinWidth(400);
        getChildren().addAll(box);
    }

    private void bindListeners() {
        BatchEditConfig config = getHost().getModel();

        // Each button only records its scope in the model; the button state is later re-derived
        // from that scope in refreshValidity.
        mainProfileButton.setOnAction(event -> {
            config.setScope(BatchEditConfig.ProfileScope.MAIN);
        });
        allProfilesButton.setOnAction(event -> {
            config.setScope(BatchEditConfig.ProfileScope.ALL);
        });
        newProfileButton.setOnAction(event -> {
            config.setScope(BatchEditConfig.ProfileScope.NEW);
        });
        specificProfilesButton.setOnAction(event -> {
            config.setScope(BatchEditConfig.ProfileScope.SPECIFIC);
        });
        // Rechecks validity on every keystroke, so the error message updates while typing, before
        // the value is committed.
        textListener = (txt, oldVal, newVal) -> refreshValidity();
        specificProfilesField.textProperty().addListener(textListener);

        // The typed value reaches the model only when the field fires its action event; editing
        // the text alone does not change the deletion indices.
        specificProfilesField.setOnAction(event -> {
            config.setProfileDeletionIndices(specificProfilesField.getValue());
        });

        // Use the model listeners to help with the validity
        editListener = source -> {
            refreshValidity();
        };
        // Registered for EDIT_OPERATION changes only, so other change types do not trigger a
        // refresh through this listener.
        config.addListener(editListener, BatchEditConfig.ChangeType.EDIT_OPERATION);

        // Page-level change notifications also trigger revalidation.
        refreshHandler = new PageListener() {

            @Override
            public void onChange() {
                refreshValidity();
            }
        };

        this.addPageListener(refreshHandler);
    }

    private void unbindListeners() {
        mainProfileButton.setOnAction(null);
        allProfilesButton.setOnAction(null);
        newProfileButton.setOnAction(null);
        specificProfilesButton.setOnAction(null);
        specificProfilesField.textProperty().removeListener(textListener);
        // Removal is by instance, so this must be the same editListener object that bindListeners
        // registered.
        getHost().getModel().removeListener(editListener);
        this.removePageListener(refreshHandler);
    }

    /**
     * Syncs the radio buttons to the model's scope, then sets the message and validity. Only the
     * specific-profiles case can leave the page invalid: when the field rejects its text, the
     * field's error text is shown with ERR severity.
     */
    private void refreshValidity() {
        BatchEditConfig config = getHost().getModel();
        setValid(config.getOperation() != BatchEditConfig.Operation.DELETE_PROFILES); // can't go to next step if removing profile
        // setSelected does not fire a button's onAction handler, so this sync does not write the
        // scope back into the model.
        switch (config.getScope()) {
        case ALL:
            allProfilesButton.setSelected(true);
            break;
        case MAIN:
            mainProfileButton.setSelected(true);
            break;
        case NEW:
            newProfileButton.setSelected(true);
            break;
        case SPECIFIC:
            specificProfilesButton.setSelected(true);
            break;
        default:
            // Do nothing
            break;
        }

        setValid(true);
        setMessage("Setup complete", Severity.OK);

        // Checked after the sync above, so the decision uses the button that matches the model's
        // scope.
        if (specificProfilesButton.isSelected()) {
            if (!specificProfilesField.isValid()) {
                setMessage(specificProfilesField.getErrorMessage(true), Severity.ERR);
                setValid(false);
            } else {
                setValid(true);
                setMessage("Setup complete", Severity.OK);
            }
        }
    }
}
