/*
 * Sidebar of the reference editor holding two panels: the compound info panel it creates and the
 * editor's files pane. It registers both under their panel keys, pairs each side's preference key
 * with a panel key and disposes the compound info panel it owns.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.core.editor.component.AbstractFilesPane;
import bratenia.ccma.core.editor.sidebar.AbstractSidebar;
import bratenia.ccma.core.ui.panels.DefaultSidebarPanel;
import bratenia.ccma.core.ui.sidebar.SidebarPanel;

import com.google.common.collect.Maps;

import java.util.Map;

public final class Sidebar
        extends AbstractSidebar {
    private final CompoundInfoPanel compoundInfoPanel;

    //---------------------------------------------------------------------------
    // Construction and Initialization
    //---------------------------------------------------------------------------

    Sidebar(RefEditor editor)
    {
        // The two keys name where the left and right split positions are stored.
        super(editor,
                "refeditor.sidebar.splitpane.loc.left",
                "refeditor.sidebar.splitpane.loc.right");

        this.compoundInfoPanel = new CompoundInfoPanel(editor);

        Map panels = Maps.newHashMap();
        panels.put(SidebarPanel.PANEL_KEY, compoundInfoPanel);
        // getFilesPane must already return a pane here, which RefEditor ensures by creating it
        // before the sidebar.
        panels.put(DefaultSidebarPanel.PANEL_KEY, editor.getFilesPane());

        setPanels(panels,
                "refeditor.sidebar.panel.left", SidebarPanel.PANEL_KEY,
                "refeditor.sidebar.panel.right", DefaultSidebarPanel.PANEL_KEY);
    }

    //---------------------------------------------------------------------------
    // AbstractSidebar Implementation (overrides)
    //---------------------------------------------------------------------------

    @Override
    public void dispose()
    {
        // Disposing the panel removes its listener from the editor state; the files pane is
        // disposed by RefEditor, not here.
        compoundInfoPanel.dispose();

        super.dispose();
    }
}
