/*
 * Shows the editor's current compound as a formatted value in a sidebar panel. The constructor
 * subscribes a listener to the editor state. Whenever one of the listed compound fields or the
 * document file changes, the listener rebuilds a record from the state and stores it with
 * setValue, and computeValue formats that stored value for display. dispose removes the listener
 * again, so each panel has to be disposed to stop it reacting to state changes.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.data.compound.CompoundRecord;
import bratenia.ccma.core.model.compounds.WeightUtils;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.ui.sidebar.SidebarPanel;
import bratenia.ccma.refeditor2.RefEditorState;

import com.google.common.base.Preconditions;


/**
 * Panel displaying the field values for one of the selected compounds.
 */
final class CompoundInfoPanel
        extends SidebarPanel {
    private final RefEditor editor;

    /**
     * Kept so that unsubscribe can remove exactly the listener instance that was added; it is null
     * again once removed.
     */
    private ModelListener documentListener;

    //---------------------------------------------------------------------------
    // Construction and Initialization
    //---------------------------------------------------------------------------

    public CompoundInfoPanel(RefEditor editor)
    {
        super();

        Preconditions.checkNotNull(editor);

        this.editor = editor;

        // Subscribing in the constructor means the panel follows the state from the moment it
        // exists, which requires the editor's state to be created before any panel is built.
        subscribe();
    }

    /*
     * SidebarPanel overrides.
     */

    @Override
    protected Object computeValue(long time)
    {
        // The time argument is not used; the result depends only on the value the state listener
        // last stored.
        return WeightUtils.format(getValue(), null);
    }

    @Override
    public void dispose()
    {
        super.dispose();
        unsubscribe();
    }

    //---------------------------------------------------------------------------
    // Event Subscription
    //---------------------------------------------------------------------------

    private void subscribe()
    {
        final RefEditorState state = editor.getState();

        documentListener = change -> {
            CompoundRecord record = state.toCompoundRecord(null);
            // A null record from the state is replaced by CompoundRecord.EMPTY, so this listener
            // never stores null as the panel value.
            setValue(record == null ? CompoundRecord.EMPTY : record);
        };

        state.addListener(documentListener,
                RefEditorState.Property.CCID, RefEditorState.Property.COMMON_NAME,
                RefEditorState.Property.MOL_FORMULA, RefEditorState.Property.MOL_WEIGHT,
                RefEditorState.Property.OPT_FIELDS,
                EditorModelBase.Change.DOCUMENT_FILE);
    }

    private void unsubscribe()
    {
        RefEditorState state = editor.getState();

        // The null check turns a second dispose into a no-op instead of a second removal.
        if (documentListener != null)
        {
            state.removeListener(documentListener);
            documentListener = null;
        }
    }

}
