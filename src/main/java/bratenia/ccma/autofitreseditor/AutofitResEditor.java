/*
 * Ties the restraints editor together around one ProfileSession model. The constructor builds the
 * actions, status bar, results table and bar, window and document file controller once, each
 * handed this editor. The getters meet the AbstractEditor contract by returning those same objects
 * under their role types: the session serves as sidebar events and document model, the actions as
 * sidebar, history, menu and command actions, and the window as editor window and document. Table
 * selection changes drive actions.updateActions. The document-directory preference is read at
 * construction, and the current directory is written back under its last-used key on dispose.
 */
package bratenia.ccma.autofitreseditor;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.files.types.DocumentFile;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.documents.sources.FileDocumentSource;
import bratenia.ccma.restraints.controller.DocumentFileController;
import bratenia.ccma.restraints.io.OpenRestraintsTask;
import bratenia.ccma.profile.ProfileSession;
import bratenia.ccma.ui.results.ResultsBar;
import bratenia.ccma.ui.results.ResultsTable;
import bratenia.ccma.core.editor.component.EditorActions;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.core.editor.component.AbstractEditor;
import bratenia.ccma.core.editor.component.AbstractFilesPane;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.base.EditorContext;
import bratenia.ccma.core.editor.base.EditorWindow;
import bratenia.ccma.core.editor.document.DocumentModel;
import bratenia.ccma.core.editor.document.Document;
import bratenia.ccma.core.editor.status.StatusBar;
import bratenia.ccma.core.editor.menu.MenuActions;
import bratenia.ccma.core.editor.commands.CommandActions;
import bratenia.ccma.core.editor.history.HistoryActions;
import bratenia.ccma.common.support.files.DocumentDirectoryPreference;
import bratenia.utils.Strings2;
import bratenia.utils.checks.Checks;
import bratenia.utils.commands.CommandInvoker;
import bratenia.utils.tasks.BackgroundTask;

import com.google.common.base.Preconditions;

import java.nio.file.Paths;
import java.util.Map.Entry;

import javafx.collections.ListChangeListener;

/**
 * Application model and controller for the restraints editor.
 */
public final class AutofitResEditor extends AbstractEditor
{
	/**
	 * Static, so the most recently constructed editor decides which key dispose writes to; dispose
	 * depends on the constructor having set it.
	 */
	protected static DocumentDirectoryPreference defaultDirSetting = null;

	// MODEL
	private final ProfileSession model;

	// CONTROLLER
	// Controller data and utilities
	private final ResEditorWindow window;
	private final ResEditorActions actions;
	private final StatusBar statusBar;

	// CONTROLLER
	// Document views
	private final ResultsTable resultsTable;
	private final ResultsBar resultsBar;
	private final DocumentFileController documentFileController;

//	--------------------------------------------------------------------------
//	Constructors
//	--------------------------------------------------------------------------
    /**
     * Default constructor.
     */
    public AutofitResEditor()
    {
        super(AppType.AUTOFITRESEDITOR);

        // Settings(start up)
        DocumentDirectoryPreference setting = DocumentDirectoryPreference.of("autofitreseditor.documentdir.lastused",
                                                        "autofitResEditor.documentdir.use.standard",
                                                        "autofitResEditor.documentdir.standard");
        // Done right after super, so the context already holds the starting directory before any
        // view is created.
        setDocumentDirSetting(setting);

        model = new ProfileSession();
        this.actions = new ResEditorActions(this);
        this.statusBar = new StatusBar();
        this.resultsTable = new ResultsTable(this);
        this.resultsBar = new ResultsBar(this);
        // The window must come after the model, actions, status bar, results table and results
        // bar, because building its content reads each of them from this editor; built earlier, it
        // would receive nulls.
        this.window = new ResEditorWindow(this);
        this.documentFileController = new DocumentFileController(this);
        // Any change to the table selection re-evaluates which actions are enabled, so delete and
        // pad track whether rows are selected.
        this.resultsTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Entry<?, ?>>) c -> actions.updateActions());
    }

//  --------------------------------------------------------------------------
//  Exposed Overrides/Interfaces
//  --------------------------------------------------------------------------
    @Override
    public void dispose()
    {
        // Views and controllers that listen to the model are released before the model itself.
        this.documentFileController.dispose();
        this.resultsTable.clearTable();
        this.resultsBar.detach();
        this.window.dispose();
        this.statusBar.dispose();
        this.actions.dispose();
        this.model.release();
        // Saves the current context directory under the last-used key, the same key
        // setDocumentDirSetting reads when the standard folder is not chosen.
        Config.put(defaultDirSetting.lastUsedKey(), getContext().getDirectory());
        super.dispose();
    }

	@Override
	public void openInitialFile(final DocumentFile source)
	{
		// Make sure that the window is visible and in front
		getWindow().show();
		getWindow().toFront();

		// A null source only skips the open step; the welcome dialog is queued either way.
		if (source != null)
		{
		    // Only file-backed sources are accepted; any other DocumentFile fails with
		    // IllegalArgumentException.
		    Preconditions.checkArgument(source instanceof FileDocumentSource);
	        FileDocumentSource sourceFile = (FileDocumentSource) source;
	        execute(new OpenRestraintsTask(this, sourceFile));
		}

		// Then show the welcome dialog from a background task
		execute(new BackgroundTask(false, false)
		{
			@Override
			public void run()
			{
				// The dialog is created inside the task's run, not on this call.
				WelcomeDialog dlg = new WelcomeDialog(AutofitResEditor.this);
				dlg.showDialog();
			}

		});

	}

	@Override
	public void requestExit()
	{
		// Routes exit through the same exitAction the File menu uses, so both take the same path.
		getActions().exitAction.fire();
	}

	public ProfileSession getModel()
	{
		return model;
	}

	public ResEditorActions getActions()
	{
		return actions;
	}

	@Override
	public StatusBar getStatusBar()
	{
		return statusBar;
	}

	public ResEditorWindow getWindow()
	{
		return window;
	}

	@Override
    protected EditorContext getContext()
    {
        // Redeclared here so that classes in this package can reach the context, because protected
        // access also covers the declaring class's package.
        return super.getContext();
    }

	public ResultsTable getResultsTable()
	{
		return resultsTable;
	}

	public ResultsBar getResultsBar()
	{
		return resultsBar;
	}

	@Override
	public EditorWindow getEditorWindow()
	{
		return getWindow();
	}

	public EditorModelBase getEditorModel()
	{
		return getModel();
	}

    @Override
    public EditorActions getSidebarActions()
    {
        return getActions();
    }

	@Override
	public SidebarEvents getSidebarEvents()
	{
		return getModel();
	}

    @Override
    public HistoryActions getHistoryActions()
    {
        return getActions();
    }

	@Override
	public MenuActions getMenuActions()
	{
		return getActions();
	}

	@Override
	public CommandActions getCommandActions()
	{
		return getActions();
	}

	@Override
	public DocumentModel getDocumentModel()
	{
		return getModel();
	}

    @Override
    public Document getDocument()
    {
        return getWindow();
    }

    /** The restraints editor has no files pane. */
    @Override
    protected AbstractFilesPane getFilesPane()
    {
        return null;
    }

    /** @return the invoker of this editor's commands: they run in the background, off the graphics thread */
    public CommandInvoker getInvoker()
    {
        // The returned invoker's one answer is whether the calling thread is not the graphics
        // thread, checked anew on each call.
        return () -> !Checks.isGraphicsThread();
    }

    /**
     * Starts the file choosers in the standard document folder, if the user chose to use it, else in the
     * folder used last, which is stored again when the editor is disposed.
     */
    private void setDocumentDirSetting(final DocumentDirectoryPreference setting)
    {
        defaultDirSetting = setting;
        // Example: when the use-standard flag is true, the standard-folder key is read; otherwise
        // the last-used key is read, which is the key dispose writes.
        String dir = Config.getString(Config.getBoolean(setting.useStandardKey()) ? setting.standardKey() : setting.lastUsedKey());
        // A blank entry leaves the context directory as it was.
        if (!Strings2.isBlank(dir))
        {
            getContext().setDirectory(Paths.get(dir));
        }
    }
}
