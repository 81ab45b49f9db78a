/*
 * Shows four integer fields for autofit settings (snapping loops, fit attempts, how many best fits
 * to keep, and CPU count), seeds them from stored preferences and the licensed core count, and
 * writes each value into the wizard model's spectrum settings when that field fires its action.
 * The constructor builds the layout, then wires listeners, then validates once, so the page opens
 * with a correct validity flag. Any text edit, autofit-option change in the model, or page change
 * re-runs validate. Validation lowers the kept count to the attempt count and reports the first
 * invalid field as an error.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.desktop.ImageLoader;
import bratenia.ccma.common.ui.controls.StyledTooltip;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.PageListener;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.common.ui.util.TextFlowFactory;
import bratenia.ccma.core.ui.panes.TitledBox;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.CpuCount;
import bratenia.utils.Strings2;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * A {@link ConfigurablePage} for collecting the autofit options from the user as part of the batch edit wizard.
 */
public final class AutofitOptionsPage extends ConfigurablePage<BatchEditConfig>
{
    /**
     * Created in buildLayout, so they stay null until the constructor has run it; bindEvents,
     * validate and the action handlers all depend on them existing.
     */
    private NumericField attemptsSpinner;
    private NumericField snappingLoopsSpinner;
    private NumericField cpuSpinner;

    /**
     * Number of best fits to keep; validate never lets its value stay above attemptsSpinner's
     * value.
     */
    private NumericField keepBestSpinner;

    /**
     * Held in fields so unbindEvents can remove the exact instances that bindEvents registered.
     */
    private ModelListener optionsListener;
    private PageListener pageListener;
    /**
     * One listener shared by all four fields' text properties, so every keystroke in any field
     * re-runs validate.
     */
    private ChangeListener<String> textListener;

    /**
     * Constructor; creates a new page in the given wizard host.
     *
     * @param context a {@link BatchContext}; must not be null
     * @param host the {@link PageHost} of this page
     */
    public AutofitOptionsPage(final BatchContext context, final PageHost<BatchEditConfig> host)
    {
        super("autofit options", host, ProfilerMessages.monteCarloSetupTitle$);
        // The context is only null-checked here; nothing else in the page reads it.
        Preconditions.checkNotNull(context);

        // Order matters: bindEvents attaches listeners to fields that buildLayout creates, and
        // validate reads their values and needs the host model already bound.
        buildLayout();
        bindEvents();
        validate();
    }

    /**
     * Called when the page is disposed; detaches action handlers and model/page listeners.
     */
    @Override
    protected void detach()
    {
        unbindEvents();
    }

    // Builds the layout for this <code>Page</code>.

	private void buildLayout()
    {
        // Attempts accept any positive int; this factory's maximum is reused below as the upper
        // bound for the keep-best field.
        final IntegerValueFactory attemptsValueFactory =
            IntegerValueFactory.create(1, Integer.MAX_VALUE);
    	attemptsSpinner = new NumericField(attemptsValueFactory);

        final IntegerValueFactory internalRoundsValueFactory = IntegerValueFactory.create(1, Integer.MAX_VALUE);
        snappingLoopsSpinner = new NumericField(internalRoundsValueFactory);

        // The keep-best factory range is therefore 1 to Integer.MAX_VALUE; the real limit, no more
        // than the attempt count, is applied in validate.
        final int maxKeptFits = attemptsValueFactory.getMax();
        final IntegerValueFactory keepBestFitValueFactory = IntegerValueFactory.create(1, maxKeptFits);
        keepBestSpinner = new NumericField(keepBestFitValueFactory);

        // CSS shared by all four tooltips.
        final String style = "\n" +
                "    -fx-border-width: 5px;\n" +
                "    -fx-font-size: 14px ;\n" +
                "    -fx-background-radius: 4;\n" +
                "    -fx-border-radius: 4;\n";

        final int odysseyNodesCount = Activation.getInstance().getLicensedCpuCount();
        Log.info("max allowed number of cpus by hardware= " + CpuCount.get());
        // we take the user licensed cores count but limit it to the actual cpus count on this machine
        final int maxCpuCores = Math.min(odysseyNodesCount, CpuCount.get());
        // Example: 16 licensed cores on an 8-CPU machine gives a range of 1..8; a 4-core license
        // on the same machine gives 1..4.
        final IntegerValueFactory cpuCoreFactory = IntegerValueFactory.create(1, maxCpuCores);
    	this.cpuSpinner = new NumericField(cpuCoreFactory);

    	final Tooltip attemptsTooltip = new StyledTooltip();
    	attemptsTooltip.setStyle(style);
        attemptsTooltip.setText(ProfilerMessages.monteCarloNunberFitResultsTip$);

        final Tooltip optimizationTooltip = new StyledTooltip();
        optimizationTooltip.setText(ProfilerMessages.monteCarloSnappingLoopTip$);
        optimizationTooltip.setStyle(style);

        final Tooltip cpuTooltip = new StyledTooltip();
        cpuTooltip.setText(ProfilerMessages.monteCarloCpuTip$);
        cpuTooltip.setStyle(style);

        final Tooltip keepBestTooltip = new StyledTooltip();
        keepBestTooltip.setStyle(style);
        keepBestTooltip.setText(ProfilerMessages.monteCarloNumberOutputTip$);

        final Image helpIcon = ImageLoader.load("/graphics/icons/common/24x24/help.png");

        final Label internalRoundsLabel = new Label(ProfilerMessages.monteCarloNunberInternalRoundLabel$);
        // Snapping loops and attempts start from stored preferences rather than from the wizard
        // model.
        snappingLoopsSpinner.setValue(Config.getInt("profiler.autofit.snappingloops"));
        snappingLoopsSpinner.setPrefColumnCount(3);
        snappingLoopsSpinner.setHelpIcon(helpIcon, optimizationTooltip);

        final Label attemptsLabel = new Label(ProfilerMessages.monteCarloNunberFitAttemptsLabel$);
        attemptsSpinner.setValue(Config.getInt("profiler.autofit.montecarloloops"));
        attemptsSpinner.setPrefColumnCount(3);
        attemptsSpinner.setHelpIcon(helpIcon, attemptsTooltip);

        final Label cpuLabel = new Label(ProfilerMessages.monteCarloNunberCpuLabel$);
        // The CPU field starts at the highest permitted count, not at a stored preference.
        cpuSpinner.setValue(cpuCoreFactory.getMax());
        cpuSpinner.setPrefColumnCount(3);
        cpuSpinner.setHelpIcon(helpIcon, cpuTooltip);

        final Label keepCountLabel = new Label(ProfilerMessages.monteCarloNumberOutputLabel$);
        // Seeded from the same preference key as attempts, so the kept count starts equal to the
        // attempt count and passes validation.
        keepBestSpinner.setValue(Config.getInt("profiler.autofit.montecarloloops"));
        keepBestSpinner.setPrefColumnCount(3);
        keepBestSpinner.setHelpIcon(helpIcon, keepBestTooltip);

        final TextFlow guideFlow = TextFlowFactory.create("\n" +
            Strings2.format(Messages.batchLinearFitUserGuideRef$, "https://www.vendor.example/support/nmrsuite/27.0/#profiler.profileTool.completeAutofit?profiler.automaticFit"));

        guideFlow.setMaxWidth(LayoutScale.scale(45));

        final Image warningSign = ImageLoader.load("/graphics/icons/common/48x48/warning.png");
        final ImageView warningView = new ImageView();
        // Viewport matches the 48x48 icon so the full image is shown at its native size.
        warningView.setViewport(new Rectangle2D(0, 0, 48, 48));
        warningView.setImage(warningSign);

        final HBox noteBox = new HBox(LayoutScale.scale(0.5), warningView, guideFlow);

        // Rows top to bottom: snapping loops, attempts, kept count, CPUs; labels in column 0,
        // fields in column 1.
        final GridPane gridControlPane = new GridPane();
        gridControlPane.setHgap(LayoutScale.scale(2.5));
        gridControlPane.setVgap(LayoutScale.scale(1));

        gridControlPane.add(internalRoundsLabel, 0, 0);
        gridControlPane.add(snappingLoopsSpinner, 1, 0);

        gridControlPane.add(attemptsLabel, 0, 1);
        gridControlPane.add(attemptsSpinner, 1, 1);

        gridControlPane.add(keepCountLabel, 0, 2);
        gridControlPane.add(keepBestSpinner, 1, 2);

        gridControlPane.add(cpuLabel, 0, 3);
        gridControlPane.add(cpuSpinner, 1, 3);

        //Create GroupPane and update size
        final VBox controlBox = new VBox(LayoutScale.scale(3), gridControlPane);
        final TitledBox groupPane = new TitledBox(ProfilerMessages.monteCarloGroupPaneLabel$, controlBox);
        groupPane.setMinWidth(LayoutScale.scale(49));

        final VBox containerPane = new VBox(LayoutScale.scale(2.0), groupPane, noteBox);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, keeping the container at its
        // preferred width instead of stretching across the page.
        containerPane.setMaxWidth(Double.NEGATIVE_INFINITY);
        containerPane.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(containerPane);
    }

    // Adds listeners to change events.

    private void bindEvents()
    {
        // Captured once; every handler below writes into this same model instance.
        final BatchEditConfig config = getHost().getModel();
        textListener = (dontCare, oldValue, newValue) -> validate();

    	attemptsSpinner.textProperty().addListener(textListener);
    	snappingLoopsSpinner.textProperty().addListener(textListener);
    	cpuSpinner.textProperty().addListener(textListener);
        keepBestSpinner.textProperty().addListener(textListener);

        // The model is written only when a field fires its action; plain text changes only trigger
        // validation.
        attemptsSpinner.setOnAction(e ->
        {
            final Number value = attemptsSpinner.getValue();
            config.getSpectrumSettings().setFitAttempts(value.intValue());
        });

        snappingLoopsSpinner.setOnAction(e ->
        {
            final Number value = snappingLoopsSpinner.getValue();
            config.getSpectrumSettings().setSnappingLoops(value.intValue());
        });

        cpuSpinner.setOnAction(e ->
        {
            final Number value = cpuSpinner.getValue();
            config.getSpectrumSettings().setCpuCount(value.intValue());
            Log.info("set the number of CPUs to " + config.getSpectrumSettings().cpuCount());
        });

        keepBestSpinner.setOnAction(e ->
        {
            final Number value = keepBestSpinner.getValue();
            config.getSpectrumSettings().setKeepBestCount(value.intValue());
            Log.info("keeping only the " + config.getSpectrumSettings().keepCount() + " best solutions");
        });

        // Re-validates whenever the model reports an autofit-options change, including changes
        // made elsewhere in the wizard.
        optionsListener = c -> validate();
        config.addListener(optionsListener, BatchEditConfig.ChangeType.AUTOFIT_OPTIONS);

        pageListener = new PageListener()
        {
            @Override
            public void onChange()
            {
                validate();
            }
        };

        // Page-level changes also re-run validate so the validity flag stays current.
        addPageListener(pageListener);
    }

    // Unbinds this Page's event listeners when being disposed.

    private void unbindEvents()
    {
    	// Clearing the handlers stops further writes into the model after the page is disposed.
    	attemptsSpinner.setOnAction(null);
    	snappingLoopsSpinner.setOnAction(null);
    	cpuSpinner.setOnAction(null);
        keepBestSpinner.setOnAction(null);

        getHost().getModel().removeListener(optionsListener);
        removePageListener(pageListener);
    }

    // Sets the validity flag based on the user input; the kept count is limited to the number of attempts.
    private void validate()
    {
        boolean isValid = true;
        setMessage(null);

        // Example: 10 attempts and a kept count of 25 resets the kept count to 10. Skipped when
        // attempts is invalid or the kept field is empty, so neither value is dereferenced while
        // null.
        if (attemptsSpinner.isValid() && (keepBestSpinner.getValue() != null) &&
            (keepBestSpinner.getValue().intValue() > attemptsSpinner.getValue().intValue()))
        {
            keepBestSpinner.setValue(attemptsSpinner.getValue());
        }

    	// Only the first failing field is reported, checked in the order attempts, snapping loops,
    	// CPUs, kept count; its message replaces the one cleared above.
    	if (!attemptsSpinner.isValid())
        {
            isValid = false;
            setMessage(attemptsSpinner.getErrorMessage(false), Severity.ERR);
        }
        else if (!snappingLoopsSpinner.isValid())
        {
            isValid = false;
            setMessage(snappingLoopsSpinner.getErrorMessage(false), Severity.ERR);
        }
    	else if (!cpuSpinner.isValid())
	    {
    		isValid = false;
    		setMessage(cpuSpinner.getErrorMessage(false), Severity.ERR);
	    }
        else if (!keepBestSpinner.isValid())
        {
            isValid = false;
            setMessage(keepBestSpinner.getErrorMessage(false), Severity.ERR);
        }

        // The flag ends false if any of the four fields is invalid, true otherwise.
        setValid(isValid);
    }
}
