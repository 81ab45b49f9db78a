/*
 * Offers a choice between clearing everything and clearing only the ticked items, and stores the
 * resulting set of ClearTarget values in the shared BatchEditConfig. Every radio button and
 * checkbox shares one action handler that rebuilds the whole set from the controls and writes it
 * to the config. refresh reads the set back, ticks the checkboxes to match while the clear-only
 * choice is selected, and marks the page invalid with an error when the set is empty. The
 * checkboxes are disabled while the clear-all choice is selected.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.batch.wizard.BatchEditConfig.ClearTarget;
import bratenia.ccma.core.ui.dialog.wizard.ConfigurablePage;
import bratenia.ccma.core.ui.dialog.wizard.PageHost;
import bratenia.ccma.common.ui.control.action.ActionHandler;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.batch.Messages;

import java.util.EnumSet;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

/**
 * Wizard step that chooses what to clear.  This is a simple set of checkboxes that
 * map to the {@link ClearTarget} values which are held in {@link BatchEditConfig}.
 */
final class ClearOperationStep extends ConfigurablePage <BatchEditConfig>
{
    public ClearOperationStep (final PageHost <BatchEditConfig> a_host)
    {
        super ("chooseClearOperation", a_host, Messages.batchEditWiz2aSummary$);

        buildLayout ();
        bindListeners ();
        // This runs before the toggle group exists, when neither radio is selected, so the
        // checkboxes are not synced here.
        refresh ();

        //assemble the radio button group
        ToggleGroup group = new ToggleGroup ();
        group.getToggles ().addAll (m_clearAllChoice, m_clearOnlyChoice);
        // fire selects the clear-all radio and raises its action event; because the handler is
        // already bound, the config receives every target right away, which is why listeners must
        // be bound before this line.
        m_clearAllChoice.fire ();   //set the All choice
    }

    @Override
    protected void detach()
    {
        unbindListeners ();
    }

    private void buildLayout ()
    {
        // The binding keeps each checkbox disabled exactly while clear-all is selected, without
        // any handler code.
        m_fitCheckBox.disableProperty ().bind (m_clearAllChoice.selectedProperty ());
        m_starsCheckBox.disableProperty ().bind (m_clearAllChoice.selectedProperty ());
        m_concLocksCheckBox.disableProperty ().bind (m_clearAllChoice.selectedProperty ());
        m_transfLocksCheckBox.disableProperty ().bind (m_clearAllChoice.selectedProperty ());
        m_peakAnnotationsCheckBox.disableProperty ().bind (m_clearAllChoice.selectedProperty ());
        m_pinsCheckBox.disableProperty ().bind (m_clearAllChoice.selectedProperty ());
        m_colorsCheckBox.disableProperty ().bind (m_clearAllChoice.selectedProperty ());

        TilePane tp = new TilePane (LayoutScale.scale (2.0), LayoutScale.scale (1.0),
                                    m_fitCheckBox, m_starsCheckBox,
                                    m_pinsCheckBox, m_colorsCheckBox,
                                    m_concLocksCheckBox, m_transfLocksCheckBox,
                                    m_peakAnnotationsCheckBox);
        tp.setTileAlignment (Pos.BASELINE_LEFT);
        // Seven checkboxes in two columns give four rows.
        tp.setPrefColumns (2);


        VBox vbox = new VBox (LayoutScale.scale (3.0), m_clearAllChoice,
                              new HBox (LayoutScale.scale (2.0), m_clearOnlyChoice,
                                        tp));
        vbox.setAlignment (Pos.BASELINE_LEFT);
        vbox.setMaxSize (Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        getChildren ().add (vbox);
    }

    private void bindListeners ()
    {
        final BatchEditConfig cfg = getHost ().getModel();

        ActionHandler selectHandler = (a_event) ->
        {
            // The set is rebuilt from scratch on each event, so it matches the controls at that
            // moment.
            EnumSet <ClearTarget> targets = EnumSet.noneOf (ClearTarget.class);

            // Only an event from the clear-all radio while it is selected yields every target; any
            // other event, including choosing clear-only, reads the checkboxes. Switching to
            // clear-only with nothing ticked gives an empty set, and the page turns invalid.
            if (a_event.getSource () == m_clearAllChoice && m_clearAllChoice.isSelected ())
                targets.addAll (EnumSet.allOf (ClearTarget.class));
            else
            {
                if (m_fitCheckBox.isSelected ())
                    targets.add (ClearTarget.FIT);
                if (m_starsCheckBox.isSelected ())
                    targets.add (ClearTarget.STAR);
                if (m_concLocksCheckBox.isSelected ())
                    targets.add (ClearTarget.CONC_LOCKS);
                if (m_transfLocksCheckBox.isSelected ())
                    targets.add (ClearTarget.TRANSF_LOCKS);
                if (m_peakAnnotationsCheckBox.isSelected ())
                    targets.add (ClearTarget.PEAK_ANNOTATIONS);
                if (m_pinsCheckBox.isSelected ())
                    targets.add (ClearTarget.PIN);
                if (m_colorsCheckBox.isSelected ())
                    targets.add (ClearTarget.COLOR);
            }
            cfg.setClearOperations (targets);
            // Refreshing right after the write brings the checkboxes, message and valid flag in
            // line with the new set.
            refresh ();
        };

        m_clearAllChoice.setOnAction (selectHandler);
        m_clearOnlyChoice.setOnAction (selectHandler);
        m_fitCheckBox.setOnAction (selectHandler);
        m_starsCheckBox.setOnAction (selectHandler);
        m_concLocksCheckBox.setOnAction (selectHandler);
        m_transfLocksCheckBox.setOnAction (selectHandler);
        m_peakAnnotationsCheckBox.setOnAction (selectHandler);
        m_pinsCheckBox.setOnAction (selectHandler);
        m_colorsCheckBox.setOnAction (selectHandler);

        m_selectionListener = (a_model) -> refresh ();

        // Changes to the edit operation also trigger refresh, because the busy flag set there
        // depends on it.
        cfg.addListener (m_selectionListener, BatchEditConfig.ChangeType.CLEAR_OPERATIONS,
                         BatchEditConfig.ChangeType.EDIT_OPERATION);
    }

    private void unbindListeners ()
    {
        m_clearAllChoice.setOnAction (null);
        m_clearOnlyChoice.setOnAction (null);
        m_fitCheckBox.setOnAction (null);
        m_starsCheckBox.setOnAction (null);
        m_concLocksCheckBox.setOnAction (null);
        m_transfLocksCheckBox.setOnAction (null);
        m_peakAnnotationsCheckBox.setOnAction (null);
        m_pinsCheckBox.setOnAction (null);
        m_colorsCheckBox.setOnAction (null);

        getHost ().getModel().removeListener (m_selectionListener);
    }

    protected void refresh()
    {
        BatchEditConfig cfg = getHost ().getModel();
        // The page is marked busy whenever the configured operation is CLEAR.
        setBusy (cfg.getOperation () == BatchEditConfig.Operation.CLEAR);

        EnumSet <ClearTarget> targets = cfg.getClearOperations ();
        // In clear-all mode the checkboxes keep their earlier ticks and are only disabled, so
        // switching back to clear-only rebuilds the set from those same ticks.
        if (m_clearOnlyChoice.isSelected ())
        {
            m_fitCheckBox.setSelected (targets.contains (ClearTarget.FIT));
            m_starsCheckBox.setSelected (targets.contains (ClearTarget.STAR));
            m_concLocksCheckBox.setSelected (targets.contains (ClearTarget.CONC_LOCKS));
            m_transfLocksCheckBox.setSelected (targets.contains (ClearTarget.TRANSF_LOCKS));
            m_peakAnnotationsCheckBox.setSelected (targets.contains (ClearTarget.PEAK_ANNOTATIONS));
            m_pinsCheckBox.setSelected (targets.contains (ClearTarget.PIN));
            m_colorsCheckBox.setSelected (targets.contains (ClearTarget.COLOR));
        }

        StatusMessage msg = null;
        // An empty set both shows the error and makes the page invalid; any non-empty set clears
        // the message.
        if (targets.isEmpty ())
            msg = new StatusMessage (Messages.batchEditWiz2aNoClearOpsMsg$, Severity.ERR);
        setMessage(msg);
        setValid (! targets.isEmpty ());
    }


    private final RadioButton m_clearAllChoice = new RadioButton (Messages.batchEditWiz2aClearAllChoice$);
    private final RadioButton m_clearOnlyChoice = new RadioButton (Messages.batchEditWiz2aClearOnlyChoice$);
    private final CheckBox m_fitCheckBox = new CheckBox (Messages.batchEditWiz2aClearFitCheckbox$);
    private final CheckBox m_starsCheckBox = new CheckBox (Messages.batchEditWiz2aClearStarsCheckbox$);
    private final CheckBox m_concLocksCheckBox = new CheckBox (Messages.batchEditWiz2aClearConcLocksCheckbox$);
    private final CheckBox m_transfLocksCheckBox = new CheckBox (Messages.batchEditWiz2aClearTransfLocksCheckbox$);
    private final CheckBox m_peakAnnotationsCheckBox =
        new CheckBox (Messages.batchEditWiz2aClearPeakAnnotationsCheckbox$);
    private final CheckBox m_pinsCheckBox = new CheckBox (Messages.batchEditWiz2aClearPinsCheckbox$);
    private final CheckBox m_colorsCheckBox = new CheckBox (Messages.batchEditWiz2aClearColorsCheckbox$);
    private ModelListener m_selectionListener;
}
