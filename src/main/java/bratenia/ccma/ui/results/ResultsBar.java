/*
 * Keeps a results status row in step with an editor. It builds the base row around the editor's
 * results table and uses a quick-filter controller as the filter field. It redraws the status each
 * time the editor's model notifies its listeners. detach removes that model listener before the
 * base row undoes its own bindings.
 */
package bratenia.ccma.ui.results;

import bratenia.ccma.autofitreseditor.AutofitResEditor;
import bratenia.ccma.quickfilter.QuickFilterController;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.common.ui.filter.TableHelper;

import java.util.Map.Entry;

public final class ResultsBar extends ResultsRow {

    private final AutofitResEditor app;
    private ModelListener refreshListener;

    public ResultsBar(AutofitResEditor editor) {
        super(editor, editor.getResultsTable());
        app = editor;
        createRefreshListener();
        bindListeners();
        refresh();
    }

    @Override
    public void detach() {
        app.getModel().removeListener(refreshListener);
        super.detach();
    }

    @Override
    protected TableHelper<Entry<AlignmentSpec, Profile>> createFilterField(ContextHolder context) {
        // Runs inside the base constructor before app is assigned, so the editor is taken from the
        // context argument instead of the field.
        return new QuickFilterController((AutofitResEditor) context);
    }

    @Override
    protected void refresh() {
        super.refresh();
    }

    private void createRefreshListener() {
        refreshListener = o -> refresh();
    }

    private void bindListeners() {
        app.getModel().addListener(refreshListener);
    }
}
