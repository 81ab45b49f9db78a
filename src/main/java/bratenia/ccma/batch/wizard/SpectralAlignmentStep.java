/*
 * Wizard page for choosing a spectral alignment: either no transform or a fixed target given in
 * ppm. The constructor reads the source's alignment settings and spec to get the source name and
 * the current value at the spec's index, which prefills the ppm field. Choosing a button or
 * committing the field writes the target ppm into the shared BatchEditConfig, with null meaning no
 * transform. Validity is recomputed on each keystroke, on SPECTRAL_ALIGNMENT model changes and on
 * page changes, and listeners are removed in detach.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.PageListener;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.util.TextFlowFactory;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.panes.TitledBox;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.BatchMessages;
import bratenia.ccma.batch.wizard.BatchEditConfig.ChangeType;
import bratenia.utils.Strings2;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

final class SpectralAlignmentStep extends ConfigurablePage<BatchEditConfig> {

    /**
     * Value of the alignment settings at the spec's index, read once in the constructor and used
     * only to prefill the ppm field.
     */
    private final double initialAlignment;
    private final String sourceName;
    /**
     * Wrap width passed to Strings2.wrap for the wrapped button label, the header and the warning
     * text.
     */
    private final int wrapWidth = 100;
    private final RadioButton noTransformButton = new RadioButton(Strings2.wrap(BatchMessages.batchSpectralAlignmentNoTransf$, wrapWidth, 10));
    private final RadioButton fixedButton = new RadioButton(BatchMessages.batchSpectralAlignmentFixed$);
    /**
     * Created in buildLayout rather than at declaration, so it is null until the constructor
     * reaches that call.
     */
    private NumericField ppmField;

    private ModelListener editListener;
    private PageListener pageListener;
    private ChangeListener<String> textListener;

    public SpectralAlignmentStep(BatchContext batch, PageHost<BatchEditConfig> host) {
        super("spectral alignment setting", host, BatchMessages.batchSpectalAlignmentTitle$);
        // Fails with NullPointerException before batch is dereferenced below.
        Preconditions.checkNotNull(batch);
        AlignmentSettings settings = batch.getSource().getAlignmentSettings();
        AlignmentSpec spec = batch.getSource().getAlignmentSpec();
        sourceName = settings.getSourceName();
        initialAlignment = settings.getValueAt(spec.getIndex());

        // Makes the two options mutually exclusive; the initial choice is set in buildLayout.
        new ToggleGroup().getToggles().addAll(noTransformButton, fixedButton);

        buildLayout();

        bindListeners();

        refreshValidity();
    }

    @Override
    protected void detach() {
        unbindListeners();
    }

    /**
     * Assembles the alignment options and the warning note into the page layout.
     */
    private void buildLayout() {
        IntegerValueFactory valueFactory = IntegerValueFactory.create(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 3, 7);

        ppmField = new NumericField(valueFactory);
        ppmField.setPrefColumnCount(7);
        ppmField.setAlignment(Pos.CENTER);

        HBox optionBox1 = new HBox(LayoutScale.scale(0.1), fixedButton, ppmField, new Label(" PPM"));
        optionBox1.setAlignment(Pos.BASELINE_LEFT);

        Label groupPaneHeader = new Label(Strings2.wrap(BatchMessages.printf(BatchMessages.batchSpectralAlignmentLabel$, sourceName), wrapWidth, 5));

        VBox controlBox = new VBox(LayoutScale.scale(1.0), groupPaneHeader, noTransformButton, optionBox1);
        VBox.setMargin(groupPaneHeader, new Insets(LayoutScale.scale(1.0), 0, 0, 0));
        VBox.setMargin(noTransformButton, new Insets(0, 0, 0, LayoutScale.scale(1.0)));
        VBox.setMargin(optionBox1, new Insets(0, 0, 0, LayoutScale.scale(1.0)));
        TitledBox titledPane = new TitledBox(BatchMessages.batchSpectralAlignmentPaneLabel$, controlBox);

        titledPane.setMinWidth(LayoutScale.scale(49));

        String tool = Strings2.wrap(BatchMessages.batchSpectralAlignmentTool1$, wrapWidth, 10) + "\n\n" + Strings2.wrap(BatchMessages.printf(BatchMessages.batchSpectralAlignmentTool2$, sourceName), wrapWidth, 10);

        TextFlow styledTool = TextFlowFactory.create(tool);
        styledTool.setMaxWidth(LayoutScale.scale(45));

        Image toolIcon = ImageLoader.load("/graphics/icons/common/48x48/warning.png");
        ImageView imageView = new ImageView();
        // The viewport shows only the top-left 48 by 48 pixels of the loaded icon.
        imageView.setViewport(new Rectangle2D(0, 0, 48, 48));
        imageView.setImage(toolIcon);

        HBox toolBox = new HBox(LayoutScale.scale(0.5), imageView, styledTool);

        VBox content = new VBox(LayoutScale.scale(4.0), titledPane, toolBox);

        content.setMaxWidth(Double.NEGATIVE_INFINITY);
        content.setAlignment(Pos.CENTER_LEFT);

        // Prefills the field with the current alignment value; because no transform is selected
        // next, nothing reaches the model until the user picks the fixed option.
        ppmField.setValue(initialAlignment);

        noTransformButton.setSelected(true);

        getChildren().addAll(content);
    }

    private void bindListeners() {
        BatchEditConfig config = getHost().getModel();

        // Revalidates on every keystroke, so an invalid ppm entry shows its error at once.
        textListener = (txt, oldVal, newVal) -> refreshValidity();
        ppmField.textProperty().addListener(textListener);
        // Committing the field updates the model only while the fixed option is chosen; with no
        // transform selected, the typed value is ignored.
        ppmField.setOnAction(event -> {
            if (fixedButton.isSelected()) {
                config.setTargetPpm(ppmField.getValue().doubleValue());
            }
        });

        editListener = source -> {
            refreshValidity();
        };

        config.addListener(editListener, ChangeType.SPECTRAL_ALIGNMENT);

        pageListener = new PageListener() {

            @Override
            public void onChange() {
                refreshValidity();
            }
        };
        // Shared by both buttons. Choosing fixed enables the field and writes its value if it is
        // valid; choosing no transform disables the field and clears the target with null. For
        // example, fixed with text 1.5 sets the target to 1.5, while fixed with rejected text
        // leaves the model's target unchanged and refreshValidity marks the page invalid.
        ActionHandler choiceHandler = event -> {
            if (fixedButton.isSelected()) {
                ppmField.setDisable(false);
                if (ppmField.isValid()) {
                    config.setTargetPpm(ppmField.getValue().doubleValue());
                }
            } else {
                ppmField.setDisable(true);
                config.setTargetPpm(null);
            }
            refreshValidity();
        };

        noTransformButton.setOnAction(choiceHandler);
        fixedButton.setOnAction(choiceHandler);

        addPageListener(pageListener);
    }

    private void unbindListeners() {
        ppmField.setOnAction(null);
        getHost().getModel().removeListener(editListener);
        removePageListener(pageListener);
    }

    /**
     * Clears the message first; only one case then fails: fixed selected with a field that rejects
     * its text, which shows the field's error with ERR severity. Every other state, including no
     * transform with invalid text, is valid.
     */
    private void refreshValidity() {

        setMessage(null);
        boolean validity = true;
        if (fixedButton.isSelected() && !ppmField.isValid()) {
            validity = false;
            setMessage(ppmField.getErrorMessage(false), Severity.ERR);

        }
        setValid(validity);
    }

}
