/*
 * Builds a wizard page with two numeric fields for the low and high chemical shift extras, seeded
 * from the shared BatchEditConfig and written back to it. The constructor lays out the controls,
 * attaches listeners, then computes validity once so the page starts with a correct valid flag and
 * message. Typing only re-checks validity; a field's value reaches the config only when that field
 * fires its action. Model changes of the LINEAR_FITTING kind and page change events also trigger a
 * validity check, and detach drops the action handlers and those two listeners.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.core.ui.dialog.wizard.PageListener;
import bratenia.ccma.common.ui.controls.fields.NumericField;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.core.ui.panes.TitledBox;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.ph.csi.IntegerValueFactory;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.batch.Messages;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Wizard page to specify the chemical shift option panel
 * The new options will be put in {@code BatchEditConfig}
 */
public final class ChemShiftOptionsStep extends ConfigurablePage<BatchEditConfig>
{
    public ChemShiftOptionsStep (final BatchContext a_context,
                                 final PageHost <BatchEditConfig> a_host,
                                 final String a_summary)
    {
        super ("ChemShiftExportOptions", a_host, a_summary);
        // The context is only checked for null; this page does not keep it.
        Preconditions.checkNotNull (a_context);

        // Layout must come first, because bindListeners and updateValidity use the fields that
        // buildLayout creates.
        buildLayout ();
        bindListeners ();
        updateValidity ();
    }

    @Override
    protected void detach()
    {
        unbindListeners ();
    }

    private void buildLayout ()
    {    
        // Each field gets its own factory with a lower bound of 0.0 and no upper bound.
        IntegerValueFactory value = IntegerValueFactory.create (0.0,
                                                                Double.POSITIVE_INFINITY,
                                                                4, 
                                                                4);
        m_extraLowField = new NumericField (value);
        value = IntegerValueFactory.create (0.0, Double.POSITIVE_INFINITY,
                                              4, 
                                              4);
        m_extraHighField = new NumericField (value);
        
        // These defaults were read from the config by the field initializers, which run right
        // after the super constructor and so before this method.
        m_extraLowField.setValue (m_extraLowDefault);
        m_extraLowField.setPrefColumnCount (5);
        m_extraHighField.setValue (m_extraHighDefault);
        m_extraHighField.setPrefColumnCount (5);
        
        HBox extraLeftBox = new HBox (LayoutScale.scale (0.5),
                                         new Label (Messages.batchChemShiftsExtraLowLabel$),
                                         m_extraLowField);
        extraLeftBox.setAlignment (Pos.CENTER_LEFT);
        
        HBox extraRightBox = new HBox (LayoutScale.scale (0.5),
                                      new Label (Messages.batchChemShiftsExtraHighLabel$),
                                      m_extraHighField);
        extraRightBox.setAlignment (Pos.CENTER_LEFT);
        
        VBox mainBox = new VBox (LayoutScale.scale (2.25),
                                 extraLeftBox,
                                 extraRightBox);
        
        TitledBox pane = new TitledBox (Messages.batchChemShiftsOptionPaneTitle$,
                                                mainBox);
        pane.setMinWidth (LayoutScale.scale(49.0));
        
        VBox vbox = new VBox (LayoutScale.scale (2.25), pane);
        vbox.setMaxWidth (Double.NEGATIVE_INFINITY);
        vbox.setAlignment (Pos.CENTER_LEFT);

        getChildren ().addAll (vbox);
    }

    private void bindListeners ()
    {
        final BatchEditConfig cfg = getHost ().getModel();
        // One listener serves both fields: each text change re-runs updateValidity, so the error
        // message follows the current text before the value is committed.
        m_textListener = (a_obs, a_old, a_new) -> updateValidity ();
   
        m_extraLowField.textProperty ().addListener (m_textListener);
        m_extraHighField.textProperty ().addListener (m_textListener);
        
        // The config is updated only on the field's action event; typing 0.6 without firing the
        // action leaves getExtraLow unchanged.
        m_extraLowField.setOnAction (a_event -> cfg.setExtraLow (m_extraLowField.getValue ().doubleValue ()));
        m_extraHighField.setOnAction (a_event -> cfg.setExtraHigh (m_extraHighField.getValue ().doubleValue ()));
       
        m_selectionListener = (a_model) -> updateValidity ();

        // Validity is also re-checked when the model reports a LINEAR_FITTING change.
        cfg.addListener (m_selectionListener, BatchEditConfig.ChangeType.LINEAR_FITTING);

        m_changeListener = new PageListener ()
        {
            @Override
            public void onChange ()
            {
                updateValidity ();
            }
        };
        
        addPageListener (m_changeListener);
    }

    private void unbindListeners ()
    {
        m_extraLowField.setOnAction (null);
        m_extraHighField.setOnAction (null);

        getHost ().getModel().removeListener (m_selectionListener);
        removePageListener (m_changeListener);
    }

    private void updateValidity ()
    {
        boolean valid = true;

        // Clearing first means a page that becomes valid again shows no stale error.
        setMessage(null);
        // The low field is checked before the high field, so when both are invalid only the low
        // field's error is shown; fixing it then reveals the high field's error.
        if (! m_extraLowField.isValid ())
        {
            valid = false;
            setMessage(new StatusMessage (m_extraLowField.getErrorMessage (false), 
                                          Severity.ERR));
        }
        else if (! m_extraHighField.isValid ())
        {
            valid = false;
            setMessage(new StatusMessage (m_extraHighField.getErrorMessage (false), 
                                          Severity.ERR));
        }
        setValid (valid);
    }

    private ChangeListener <String> m_textListener;
    /**
     * Initialised after the super constructor returns, so getHost() is already usable here; read
     * once, these are the values the fields show when the page is built.
     */
    private final double m_extraLowDefault = getHost().getModel().getExtraLow(); 
    private final double m_extraHighDefault = getHost().getModel().getExtraHigh (); 
    private NumericField m_extraLowField;
    private NumericField m_extraHighField;     
    private ModelListener m_selectionListener;
    private PageListener m_changeListener;
}
