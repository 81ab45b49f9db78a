/*
 * Shows a filter field and a status label in a horizontal row above a results table, and keeps the
 * status in step with that table. The constructor asks the subclass for the filter field, lays out
 * the children, and then binds the row's disabled state and a list property to the table. Each
 * change to the table's rows goes through refreshHandler, whose run() calls refresh(). detach()
 * undoes those bindings and disposes the filter field.
 */
package bratenia.ccma.ui.results;

import bratenia.ccma.core.Messages;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.common.ui.controls.StyledTooltip;
import bratenia.ccma.core.ui.layout.LayoutScale;
import bratenia.ccma.core.ui.status.StatusLabel;
import bratenia.ccma.core.ui.controls.status.StatusMessage;
import bratenia.ccma.common.ui.form.validation.Severity;
import bratenia.ccma.common.ui.filter.TableHelper;
import bratenia.utils.Strings2;
import bratenia.utils.fx.Refresher;

import com.google.common.base.Preconditions;

import java.util.Map.Entry;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

public abstract class ResultsRow extends HBox {

    private final TableHelper<Entry<AlignmentSpec, Profile>> filterField;
    private final StatusLabel statusLabel = new StatusLabel();
    private final ResultsTable table;
    private ListChangeListener<Entry<AlignmentSpec, Profile>> itemsListener;
    // the table's rows, followed when the table shows another list
    private final ListProperty<Entry<AlignmentSpec, Profile>> items = new SimpleListProperty<>();

    /**
     * run() calls the overridable refresh(), so a subclass override is reached through this
     * handler too.
     */
    protected final Refresher refreshHandler = new Refresher() {

        @Override
        public void run() {
            ResultsRow.this.refresh();
        }
    };

    public ResultsRow(ContextHolder context, ResultsTable table) {
        Preconditions.checkNotNull(table);
        Preconditions.checkNotNull(context);

        this.table = table;

        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are assigned and has to rely on the context argument.
        this.filterField = createFilterField(context);
        this.filterField.setPrefWidth(LayoutScale.scale(25.0));
        assert filterField != null;
        // Add all children and configure appearance.
        buildLayout();

        // Register listeners.
        bindListeners();

        refreshHandler.refresh();
    }

    public void detach() {
        unbindListeners();

        filterField.dispose();

        statusLabel.setTooltip(null);
    }

    protected abstract TableHelper<Entry<AlignmentSpec, Profile>> createFilterField(ContextHolder context);

    protected void refresh() {
        final StatusMessage msg = null;
        if (msg != null) {
            statusLabel.show(msg);
        } else {
            final String text;
            // A status appears only while the table's row count differs from the item map's size;
            // e.g. 3 of 10 entries shown after filtering gives the plural message formatted with
            // 3, and with all rows shown the label is cleared.
            int size = table.getItems().size();
            if(size != table.getItemMap().size()) {
                text = Messages.pluralize(Messages.cmpTableTitleBarSearchText$, size != 1);
                statusLabel.show(Strings2.format(text, size), Severity.INFO);
            } else {
                statusLabel.clear();
            }
        }

        String tip = "";
        // The tooltip mirrors the label text: a non-empty label adds a trailing newline that
        // trim() later removes, while an empty label leaves the tip blank and the tooltip is
        // removed.
        if (!tip.startsWith(statusLabel.getText())) {
            tip = statusLabel.getText() + "\n" + tip;
        }
        if (Strings2.isBlank(tip)) {
            statusLabel.setTooltip(null);
        } else {
            if (statusLabel.getTooltip() == null) {
                statusLabel.setTooltip(new StyledTooltip());
            }
            statusLabel.getTooltip().setText(tip.trim());
        }
    }

    private void buildLayout() {
        final double small = LayoutScale.scale(0.5);
        // The left margin is five times the small gap, which sets the status label apart from the
        // filter field.
        Insets leftMargin = new Insets(small, small, small, small * 5);
        HBox.setMargin(statusLabel, leftMargin);

        Pane spacerPane = new Pane();
        // The spacer takes all spare width, which keeps the filter field and the label at the left
        // edge.
        HBox.setHgrow(spacerPane, Priority.ALWAYS);
        this.setAlignment(Pos.BASELINE_LEFT);

        HBox.setMargin(filterField, new Insets(small / 2));
        getChildren().setAll(filterField, statusLabel, spacerPane);
    }

    private void bindListeners() {
        disableProperty().bind(table.disabledProperty());
        itemsListener = change -> {
           refreshHandler.refresh();
        };
        // The listener sits on the property, so edits within the current list and whole-list
        // replacements both lead to a status refresh.
        items.bind(table.itemsProperty());
        items.addListener(itemsListener);
    }

    private void unbindListeners() {

        disableProperty().unbind();

        items.removeListener(itemsListener);
        items.unbind();
    }
}
