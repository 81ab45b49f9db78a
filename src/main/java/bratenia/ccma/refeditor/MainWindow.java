/*
 * Main window of the reference editor. It puts the menu bar and toolbar on top, the editor's
 * sidebar wrapping a DetailPane in the centre and the status bar at the bottom, then sets the
 * default size, geometry key and resizing. It creates the menu bar and detail pane itself and
 * disposes them along with itself.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.application.AppType;
import bratenia.ccma.core.editor.base.EditorWindow;
import bratenia.ccma.core.editor.sidebar.AbstractSidebar;
import bratenia.utils.checks.Checks;

import javafx.geometry.Dimension2D;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public final class MainWindow
        extends EditorWindow
{
    public final static Dimension2D defaultSize = MainWindow.DEFAULT_SIZE;

    private final RefEditor editor;

    private MainMenuBar menuBar;
    private DetailPane detailPane;

    /**
     * Constructor.
     *
     * @param editor The associated editor.
     */
    public MainWindow(RefEditor editor)
    {
        super(AppType.REFEDITOR, editor.getState(), null);

        this.editor = editor;

        buildLayout();

        // Start the window with the default size
        setDefaultSize(defaultSize);

        // Preference key for the window geometry
        setGeometryKey("refeditor.window.geometry");

        setSizeTracking(true);
        setResizable(true);
    }

    @Override
    public void dispose()
    {
        // MainMenuBar.dispose removes its listeners from the editor state; RefEditor disposes this
        // window before it releases that state.
        menuBar.dispose();
        detailPane.dispose();

        super.dispose();
    }

    @Override
    protected String computeTitle()
    {
        // editor stays null until the constructor assigns it after super returns, so the check
        // covers any earlier call. With a null editor or an existing document source, the base
        // title is computed; with no document source, the current title is kept.
        return (editor != null && editor.getState().getDocumentSource() == null)
                ? getTitle()
                : super.computeTitle();
    }

    //---------------------------------------------------------------------------
    // Layout construction
    //---------------------------------------------------------------------------

    private void buildLayout()
    {
        final BorderPane layout = new BorderPane();

        getContentHolder().setContent(layout);

        // Both the menu bar and its toolbar read the editor's FileActions, which RefEditor creates
        // before this window.
        menuBar = new MainMenuBar(editor);
        layout.setTop(new VBox(menuBar, menuBar.buildToolBar()));

        detailPane = new DetailPane(editor);
        AbstractSidebar sidebar = editor.getSidebar();
        // The detail pane becomes the sidebar's content, and the sidebar, not the pane, fills the
        // centre.
        sidebar.setContent(detailPane);
        layout.setCenter(sidebar);

        // The editor's status bar goes at the bottom.
        layout.setBottom(editor.getStatusBar());

        // Size the window as needed by the layout.
        Checks.runLater(() -> sizeToScene());
    }
}
