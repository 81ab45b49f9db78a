/*
 * Builds the restraints editor's main window from parts owned by the editor. A menu bar with its
 * toolbar sits on top, the results bar above the results table in the center, and the status bar
 * at the bottom. The window restores and tracks its geometry under a configuration key. It
 * retitles itself whenever the model reports a meta-profile stage change or a document-file
 * change. dispose removes that listener and disposes the menu bar before the base window.
 */
package bratenia.ccma.autofitreseditor;

import bratenia.ccma.application.AppType;
import bratenia.ccma.profile.ProfileSession;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.base.EditorWindow;
import bratenia.utils.checks.Checks;

import javafx.geometry.Dimension2D;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * Main window of the restraints editor.
 */
public final class ResEditorWindow extends EditorWindow
{
//  --------------------------------------------------------------------------
//  Constants
//  --------------------------------------------------------------------------
    /**
     * Default size for the window.
     */
    public static final Dimension2D defaultSize = EditorWindow.DEFAULT_SIZE;

//  --------------------------------------------------------------------------
//  Attributes
//  --------------------------------------------------------------------------
    private final AutofitResEditor editor;

    /**
     * Held so unregisterState can remove the listener registerState installed.
     */
    private ModelListener stateListener;
    private ResEditorMenuBar menuBar;

//  --------------------------------------------------------------------------
//  Constructors
//  --------------------------------------------------------------------------
    /**
     * Primary constructor.
     */
    public ResEditorWindow(final AutofitResEditor owner)
    {
        // The base constructor runs before editor is assigned, so any override it calls still sees
        // editor as null.
        super(AppType.AUTOFITRESEDITOR, owner.getModel(), null);

        this.editor = owner;

        buildContent();

        // Restore window geometry
        setGeometryKey("autofitreseditor.window.geometry");

        setSizeTracking(true);

        // Model Listeners
        registerState();
    }

//  --------------------------------------------------------------------------
//  Public Methods
//  --------------------------------------------------------------------------
    /**
     * Unbind all children and detach listeners from model.
     */
    @Override
    public void dispose()
    {
        // Model Listeners
        unregisterState();

        // Children
        this.menuBar.dispose();

        super.dispose();
    }

//  --------------------------------------------------------------------------
//  Exposed Overrides/Interfaces
//  --------------------------------------------------------------------------
    @Override
    protected String computeTitle()
    {
        // When editor is still null, as during the base constructor, the base title is used.
        if (this.editor != null && this.editor.getModel().getDocumentSource() == null)
        {
            // With no document loaded, the current title is kept rather than one computed from a
            // document.
            return this.getTitle();
        }
        else
        {
            return super.computeTitle();
        }
    }

//  --------------------------------------------------------------------------
//  Private Methods
//  --------------------------------------------------------------------------
	/**
	 * Build the Content for the scene.
	 */
	private void buildContent()
	{
		BorderPane root = new BorderPane();
		getContentHolder().setContent(root);

		this.menuBar = new ResEditorMenuBar(this.editor);
		// The toolbar is built by the same menu bar, so both act through one set of actions; the
		// VBox puts the toolbar below the menus.
		root.setTop(new VBox(menuBar, menuBar.buildToolBar()));

        root.setCenter(buildResultsPane());

        root.setBottom(this.editor.getStatusBar());

        // Layout the frame
        Checks.runLater(() -> {sizeToScene();});
	}

	private Node buildResultsPane()
    {
        BorderPane borderPane = new BorderPane();

        borderPane.setTop(this.editor.getResultsBar());
        borderPane.setCenter(this.editor.getResultsTable());

        return borderPane;
    }

    /**
     * Install the State Listeners for this scene.
     */
    private void registerState()
    {
        // Every reported change recomputes the title; the listener doesn't check which change
        // arrived.
        this.stateListener = change -> setTitle(computeTitle());
        this.editor.getModel().addListener(
            this.stateListener,
            ProfileSession.ProfileStage.METAPPROFILE,
            EditorModelBase.Change.DOCUMENT_FILE
        );
    }

    private void unregisterState()
    {
        // Removes the listener from both the stage and document-file subscriptions made in
        // registerState.
        this.editor.getModel().removeListener(this.stateListener);
    }
}
