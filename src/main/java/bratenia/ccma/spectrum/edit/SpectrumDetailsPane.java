/*
 * Builds a sidebar panel that shows the current spectrum's calibration and acquisition details as
 * copyable labels, with combo boxes for nucleus and solvent and an area for the comment. The
 * constructor attaches listeners, builds the layout and loads values. After that, a SPECTRUM
 * property change on the analysis or any listed peak attribute event reruns loadValues, which
 * refreshes every control or raises an overlay when there is no spectrum. User edits become
 * SetCommentAction, SetNucleusTypeAction or SetSolventTypeAction tasks executed by the
 * DocumentController, and the attributes those actions fire are among the ones the pane listens
 * for. dispose detaches all of these hooks.
 */
package bratenia.ccma.spectrum.edit;

import bratenia.ccma.application.ValueFormats;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.app.document.DocumentController;
import bratenia.ccma.core.app.sidebar.SideBarItem;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.data.spectrum.Peak;
import bratenia.ccma.core.data.spectrum.Peak.Attribute;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.core.gui.controls.ScrollablePane;
import bratenia.ccma.core.gui.controls.menu.ActionContextMenu;
import bratenia.ccma.core.gui.controls.text.CommentArea;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.action.core.AppActionBuilder;
import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.profiling.model.analysis.Analysis;
import bratenia.ccma.core.quantity.ConcentrationUnit;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.ph.csi.Kind;
import bratenia.ccma.ph.csi.Solvent;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.Equality;

import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Pane for displaying details about the current spectrum.
 */
public class SpectrumDetailsPane extends Region
{
    // Constants
    public static final SideBarItem DESCRIPTOR = new SideBarItem(Messages.specPaneSideBarName$, "specpane", /* NON-NLS */ImageLoader.load("/graphics/icons/common/24x24/spectrum.details.png"), 0x32);
    /**
     * Unbounded on both sides; here it supplies the spectral width format through toFormat.
     */
    public static final IntegerValueFactory UNBOUNDED_RANGE = IntegerValueFactory.create(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 2, 3);
    /**
     * Starts at zero; here it supplies the transient count format.
     */
    private static final IntegerValueFactory NON_NEGATIVE_RANGE = IntegerValueFactory.create(0, Integer.MAX_VALUE);
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMM d yyyy");

    // Fields - labels
    private final ValueLabel<Number> phField = new ValueLabel<>(ValueFormats.PH_FORMAT, null);
    /**
     * The second argument is a sentinel: showValue prints the unknown text and disables the label
     * whenever the shown value equals it. So a temperature of -5003.0 appears as unknown, while
     * 25.0 is formatted and followed by the unit.
     */
    private final ValueLabel<Number> tempField = new ValueLabel<>(ValueFormats.TEMPERATURE_FORMAT, Double.valueOf(-5003.0), Messages.specDetailsPaneTempUnitText$);
    /**
     * Lists every Kind except UNKNOWN, so the user cannot pick it; the box holds UNKNOWN only when
     * loadValues copies it from the spectrum.
     */
    private final ComboBox<Kind> nucleusBox = new ComboBox<>(FXCollections.observableArrayList(EnumSet.complementOf(EnumSet.of(Kind.UNKNOWN))));
    private final ComboBox<Solvent> solventBox = new ComboBox<>(FXCollections.observableArrayList(EnumSet.complementOf(EnumSet.of(Solvent.UNKNOWN))));
    private final ValueLabel<String> shapeIndField = new ValueLabel<>();
    private final ValueLabel<Number> shapeIndConcField = new ValueLabel<>(ValueFormats.CONCENTRATION_FORMAT, ConcentrationUnit.MMOL_PER_LITRE.getSymbol());
    private final ValueLabel<Number> spectralWidthField = new ValueLabel<>(UNBOUNDED_RANGE, Messages.specDetailsPaneSpectralWidthUnitText$);
    private final ValueLabel<Number> specFreqField = new ValueLabel<>(ValueFormats.FREQUENCY_FORMAT, Messages.specDetailsPaneSpecFreqUnitText$);
    /**
     * The empty string is the sentinel, so a spectrum with no pulse sequence shows the unknown
     * text. With no format, any other string is shown as it is, followed by a space.
     */
    private final ValueLabel<String> pulseSeqField = new ValueLabel<>(/* format= */(Format) null, /* value= */"", /* unit= */null);
    /**
     * Counts equal to the Integer sentinel -5001 show as unknown; all others use the non-negative
     * range's format.
     */
    private final ValueLabel<Number> transientsField = new ValueLabel<>(NON_NEGATIVE_RANGE, Integer.valueOf(-5001), /* unit= */null);
    /**
     * DateFormat.format also takes a Number as milliseconds since the epoch, which lets the
     * sentinel be a Long; a date equal to -5005 shows as unknown.
     */
    private final ValueLabel<Number> acqDateField = new ValueLabel<>(DATE_FORMAT, Long.valueOf(-5005L), /* unit= */null);
    /**
     * The argument is the unit shown after the point count, which loadValues passes in as a
     * string.
     */
    private final ValueLabel<String> timeDomainField = new ValueLabel<>(Messages.specDetailsPanePointsText$);
    private final ValueLabel<String> freqDomainField = new ValueLabel<>(Messages.specDetailsPanePointsText$);
    private final ValueLabel<String> sourceField = new ValueLabel<>();
    private final CommentArea commentArea = new CommentArea();

    /**
     * Stacked above the scroller with the background colour, so while it is visible the details
     * are hidden; loadValues shows it only when there is no spectrum.
     */
    private final StackPane overlay = new StackPane();

    // Fields - listeners
    private final DocumentController document;
    private final Analysis dataSet;
    private ModelListener dataListener;
    private Peak.Listener commentListener;
    private ChangeListener<String> commentChangeListener;

    /**
     * Constructs and initializes this pane for the specified batch context.
     *
     * @param context the active batch context containing the document this pane is for
     *
     * @throws NullPointerException if {@code context} is {@code null}
     *
     * @see #SpectrumDetailsPane(ProcessorContext)
     */
    public SpectrumDetailsPane(BatchContext context)
    {
        // The context acts as the DocumentController that executes edits, and its batch analysis
        // is the model displayed.
        this(context, context.getBatchAnalysis());
    }

    /**
     * Constructs and initializes this pane for the specified processing profiler context.
     *
     * @param context the active processing profiler context containing the document this pane is for
     *
     * @throws NullPointerException if {@code context} is {@code null}
     *
     * @see #SpectrumDetailsPane(BatchContext)
     */
    public SpectrumDetailsPane(final ProcessorContext context)
    {
        this(context, context.getProcessorAnalysis());
    }

    /**
     * dataSet is not checked here, but attachListeners dereferences it at once, so a null analysis
     * fails with a NullPointerException.
     */
    private SpectrumDetailsPane(DocumentController document, Analysis dataSet)
    {
        Preconditions.checkNotNull(document);
        this.document = document;
        this.dataSet = dataSet;

        // Wire listeners, build the layout and show the current values
        attachListeners();
        buildLayout();
        loadValues();
    }

    /**
     * Removes all references to any model objects held by this pane.
     */
    public void dispose()
    {
        // Afterwards, model changes no longer reload this pane and the controls no longer execute
        // edit actions; the pane is not removed from any parent.
        detachListeners();
    }

    // Builds the layout the components on the view
    private void buildLayout()
    {
        // Calibration group
        final GridPane peakGrid = new GridPane();
        peakGrid.setHgap(LayoutScale.scale(1.0));
        peakGrid.setVgap(LayoutScale.scale(0.75));
        addField(peakGrid, Messages.specDetailsPanePHLabelText$, phField);
        addField(peakGrid, Messages.specDetailsPaneShapeIndLabelText$, shapeIndField);
        addField(peakGrid, Messages.specDetailsPaneShapeIndConcLabelText$, shapeIndConcField);

        // Acquisition Group
        final GridPane acqGrid = new GridPane();
        acqGrid.setHgap(LayoutScale.scale(1.0));
        acqGrid.setVgap(LayoutScale.scale(0.75));
        addField(acqGrid, Messages.specDetailsPaneSourceLabelText$, sourceField);
        addField(acqGrid, Messages.specDetailsPaneAcqDateLabelText$, acqDateField);
        addField(acqGrid, Messages.specDetailsPaneSpecFreqLabelText$, specFreqField);
        addField(acqGrid, Messages.specDetailsPaneSpectralWidthLabelText$, spectralWidthField);
        addField(acqGrid, Messages.specDetailsPaneTimeDomainLabelText$, timeDomainField);
        addField(acqGrid, Messages.specDetailsPaneFreqDomainLabelText$, freqDomainField);
        addField(acqGrid, Messages.specDetailsPanePulseSeqLabelText$, pulseSeqField);
        addField(acqGrid, Messages.specDetailsPaneTransientsLabelText$, transientsField);
        addField(acqGrid, Messages.specDetailsPaneTempLabelText$, tempField);
        addField(acqGrid, "Observed nucleus", nucleusBox);
        addField(acqGrid, "Solvent", solventBox);

        // Comment group
        commentArea.setFocusTraversable(false);
        commentArea.setPrefColumnCount(1);
        commentArea.setPrefRowCount(3);

        final TitledPane commentPane = createTitledPane(Messages.specDetailsPaneCommentLabelText$, commentArea);
        // Together with the ALWAYS vertical grow below, this lets the comment group take the extra
        // height left by the other two groups.
        commentPane.setMaxHeight(Double.MAX_VALUE);

        // Combine titled panes in layouts
        final TitledPane peakPane = createTitledPane(Messages.specDetailsPaneCalibrationGroupText$, peakGrid);
        final TitledPane acqPane = createTitledPane(Messages.specDetailsPaneAcquisitionGroupText$, acqGrid);

        VBox.setVgrow(commentPane, Priority.ALWAYS);
        final VBox layout = new VBox(LayoutScale.scale(1.5), peakPane, acqPane, commentPane);
        layout.getStyleClass().add("spec-pane");
        layout.setPadding(new Insets(LayoutScale.scale(1.0)));

        // Final panel with scroller wrapper
        final ScrollablePane scroller = new ScrollablePane(layout);
        scroller.setFitToWidth(true);
        scroller.setAutoScroll(true);

        // Overlay covering the pane when there is no spectrum
        overlay.setStyle("-fx-background-color: -fx-background;");

        // Add layout root
        getChildren().addAll(new StackPane(scroller, overlay));
    }

    private void addField(GridPane grid, String labelText, ValueLabel<?> field)
    {
        // Each row holds exactly one label and one field, so half the child count is the next free
        // row: after three fields there are six children, and the new pair goes on row 3.
        final int row = grid.getChildren().size() / 2;
        GridPane.setHgrow(field, Priority.ALWAYS);

        final Label label = new Label(Messages.printf(Messages.specDetailsPaneFieldLabelText$, labelText));
        label.getStyleClass().add("spec-pane-field-label");
        grid.add(label, 0, row);
        field.setFocusTraversable(false);
        field.setMinWidth(Double.NEGATIVE_INFINITY);
        grid.add(field, 1, row);
        assert (grid.getChildren().size() % 2 == 0);
    }

    /**
     * Follows the same two-children-per-row rule as the label overload, so labels and combo boxes
     * can share one grid, as the acquisition grid does.
     */
    private <T> void addField(GridPane grid, String labelText, ComboBox<T> comboBox)
    {
        final int row = grid.getChildren().size() / 2;
        GridPane.setHgrow(comboBox, Priority.ALWAYS);

        final Label label = new Label(Messages.printf(Messages.specDetailsPaneFieldLabelText$, labelText));
        label.getStyleClass().add("spec-pane-field-label");
        grid.add(label, 0, row);
        comboBox.setFocusTraversable(false);
        comboBox.setMinWidth(Double.NEGATIVE_INFINITY);
        grid.add(comboBox, 1, row);
        assert (grid.getChildren().size() % 2 == 0);
    }

    // Creates titled panes for the given label and content then adds the content to the TitledPane.
    private TitledPane createTitledPane(String title, Region content)
    {
        final TitledPane pane = new TitledPane(title, content);
        // Text area content keeps its own padding; any other region gets the inner padding here.
        if (!(content instanceof TextArea)) {
            content.setPadding(new Insets(LayoutScale.scale(1.25), LayoutScale.scale(0.75),
                    LayoutScale.scale(1.25), LayoutScale.scale(1.25)));
        }
        // Consuming presses on the content keeps them from reaching the titled pane and its
        // ancestors.
        content.setOnMousePressed(event -> event.consume());
        pane.setMinWidth(0);
        pane.setFocusTraversable(false);
        return pane;
    }

    @Override
    protected void layoutChildren()
    {
        final List<Node> managed = getManagedChildren();
        final double w = getWidth();
        final double h = getHeight();
        final double top = getInsets().getTop();
        final double right = getInsets().getRight();
        final double left = getInsets().getLeft();
        final double bottom = getInsets().getBottom();

        for (int i = 0, max = managed.size(); i < max; i++) {
            // Each managed child, here the one StackPane, fills the area inside the insets; the
            // baseline offset has no effect because the alignment is CENTER, not BASELINE.
            layoutInArea(managed.get(i), left, top, w - left - right, h - top - bottom, h / 2, HPos.CENTER, VPos.CENTER);
        }
    }

    // Attached listeners to the dataSet which will reload values for the pane
    private void attachListeners()
    {
        // The property argument is ignored; any SPECTRUM change reloads every field.
        dataListener = p -> loadValues();
        dataSet.addListener(dataListener, Document.Property.SPECTRUM);
        commentListener = ( s,  attr) -> loadValues();
        // Despite its name, commentListener reacts to all sixteen attributes listed here, and
        // whichever one changed, it reloads the whole pane.
        dataSet.getPeak().addListener(commentListener, Attribute.COMMENT,
                Attribute.FREQ_DOMAIN_SIZE,
                Attribute.PULSE_SEQUENCE,
                Attribute.NUM_TRANSIENTS,
                Attribute.TEMPERATURE,
                Attribute.FIRST_DELAY,
                Attribute.SPECTRAL_WIDTH,
                Attribute.VERTICAL_SWEEP,
                Attribute.MAGNET_FREQ,
                Attribute.ACQUISITION_DATE,
                Attribute.CONVERSION_DATE,
                Attribute.CALIB_PEAK,
                Attribute.PH,
                Attribute.PH_UNCERTAINTY,
                Attribute.OBSERVED_NUCLEUS_TYPE,
                Attribute.SOLVENT_TYPE);

        // Typing marks the analysis modified as soon as the text differs from the stored comment,
        // before any commit. When loadValues sets the stored comment itself, this does not
        // trigger.
        commentChangeListener = (comp, oldValue, newValue) -> {
            if (!Equality.equal(newValue, dataSet.getSpectrum().getComment())) {
                dataSet.setModified(true);
            }
        };
        commentArea.textProperty().addListener(commentChangeListener);
        // The action compares the text with the stored comment, so committing unchanged text
        // changes nothing in the spectrum.
        commentArea.setOnCommit(( event) -> document.execute(new SetCommentAction(document, commentArea.getText())));
        // A ComboBox fires its action whenever its value changes, including the setValue calls in
        // loadValues. The action then carries the spectrum's own value, and the equality check in
        // SetNucleusTypeAction leaves the spectrum unchanged.
        nucleusBox.setOnAction(( event) -> document.execute(new SetNucleusTypeAction(document, nucleusBox.getValue())));
        // Solvent edits follow the same path as nucleus edits, including the firing from
        // loadValues.
        solventBox.setOnAction(( event) -> document.execute(new SetSolventTypeAction(document, solventBox.getValue())));
    }

    // Removes all listeners from the dataSet and the values pane
    private void detachListeners()
    {
        // Removes exactly what attachListeners added and clears the three control handlers, so
        // edits after dispose reach no action.
        dataSet.removeListener(dataListener);
        dataSet.getPeak().removeListener(commentListener);
        commentArea.textProperty().removeListener(commentChangeListener);
        commentArea.setOnCommit(null);
        nucleusBox.setOnAction(null);
        solventBox.setOnAction(null);
    }

    // Reloads all displayed values
    private void loadValues()
    {
        final Spectrum spec = dataSet.getSpectrum();
        // Without a spectrum only the overlay changes; the controls keep their last values
        // underneath it.
        overlay.setVisible(spec == null);
        if (spec != null) {
            phField.showValue(spec.getPh().getValue());
            shapeIndField.showValue(spec.getShapeIndicator().getCompound().getName());
            shapeIndConcField.showValue(spec.getShapeIndicator().getConcentration().getValue());
            final SampleInfo info = dataSet.getSampleInfo();
            sourceField.showValue(info.getSource().getName());
            acqDateField.showValue(spec.getAcquisitionDate());
            specFreqField.showValue(spec.getFrequency());
            spectralWidthField.showValue(spec.getSweepWidth());
            // Both sizes are shown as strings: the time domain as the length of the FID array and
            // the frequency domain as the spectrum's size.
            timeDomainField.showValue(spec.getFid().length + ""); /* NON-NLS */
            freqDomainField.showValue(spec.size() + ""); /* NON-NLS */
            pulseSeqField.showValue(spec.getPulseSequence());
            transientsField.showValue(spec.getTransientCount());
            tempField.showValue(spec.getTemperature());
            nucleusBox.setValue(spec.getNucleusType());
            solventBox.setValue(spec.getSolventType());
            // The stored comment replaces any uncommitted text in the area. Because the text then
            // equals the stored comment, the change listener leaves the modified flag alone.
            commentArea.setText(spec.getComment());
        }
    }

    // Field used to view and copy values from the details pane
    private static class ValueLabel<V> extends Label
    {
        // Fields
        private final V value;
        private final Format format;
        private final String unit;

        // Menu to hold the copy action
        private final AppAction copyMenu = AppActionBuilder.create().name(Messages.textContextMenuCopyItemText$)
                .icon("/graphics/icons/common/24x24/copy.png" /* NON-NLS */)
                .onAction(( event) -> {
            // Copies the label's displayed text, which includes the unit or the unknown text, not
            // the raw value.
            ClipboardContent content = new ClipboardContent();
            content.putString(getText());
            Clipboard.getSystemClipboard().setContent(content);
                }).build();

        // Constructors
        private ValueLabel()
        {
            this(/* format= */(Format) null, /* value= */null, /* unit= */null);
        }

        private ValueLabel(String unit)
        {
            this(/* format= */(Format) null, /* value= */null, unit);
        }

        private ValueLabel(IntegerValueFactory valueFactory, V value, String unit)
        {
            this(valueFactory.toFormat(), value, unit);

        }
        private ValueLabel(IntegerValueFactory valueFactory, String unit)
        {
            this(valueFactory.toFormat(), null, unit);

        }

        private ValueLabel(Format format, V value, String unit)
        {
            this.format = format;
            this.value = value;
            // A missing unit becomes empty, so the displayed text is the value followed by a
            // single space.
            this.unit = unit == null ? "" : unit; /* NON-NLS */

            getStyleClass().add("spec-pane-field");

            // The focused pseudo-class is set by hand on each focus change, so the stylesheet can
            // style a label that holds focus.
            final PseudoClass focusedClass = PseudoClass.getPseudoClass("focused"); // NON-NLS
            focusedProperty().addListener(( prop, wasFocused, isFocused) -> pseudoClassStateChanged(focusedClass, isFocused));
            // Clicking gives the label focus, which both the context menu and the copy shortcut
            // depend on, and consumes the press so it goes no further.
            setOnMousePressed(event -> {
                requestFocus();
                event.consume();
            });

            setContextMenu(new ActionContextMenu(copyMenu) {
                @Override
                protected boolean canShow(Node target)
                {
                    // The copy menu appears only on a focused label, that is, after it has been
                    // clicked.
                    return ValueLabel.this.isFocused() && super.canShow(target);
                }
            });

            // Shortcut plus C, with neither Alt nor Shift held, runs the same copy action as the
            // menu item.
            setOnKeyPressed(event -> {
                if (event.isShortcutDown() && !event.isAltDown()
                        && !event.isShiftDown() && event.getCode() == KeyCode.C) {
                    copyMenu.fire();
                }
            });
        }

        private void showValue(V newValue)
        {
            // Labels with a sentinel reject a null value with IllegalArgumentException; labels
            // without one accept null.
            Preconditions.checkArgument(value == null || newValue != null);
            // With the sentinel -5001, showValue(-5001) shows the unknown text and disables the
            // label. showValue(16) enables it and shows the formatted 16, then a space and the
            // unit.
            if (value != null && Equality.equal(newValue, value)) {
                setText(Messages.specDetailsPaneUknownValueText$);
                setDisable(true);
            } else {
                setText((format != null ? format.format(newValue) : newValue + "") + " " + unit); /* NON-NLS */
                setDisable(false);
            }
        }
    }
}
