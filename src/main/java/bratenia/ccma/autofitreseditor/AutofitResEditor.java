package bratenia.ccma.autofitreseditor;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.documents.sources.DocumentSource;
import bratenia.ccma.application.documents.sources.FileDocumentSource;
import bratenia.ccma.autofitreseditor.controller.BottomPanelController;
import bratenia.ccma.restraints.io.OpenRestraintsTask;
import bratenia.ccma.profile.ProfileSession;
import bratenia.ccma.autofitreseditor.results.ResEditorResultsBar;
import bratenia.ccma.ui.results.ResultsBar;
import bratenia.ccma.ui.results.ResultsTable;
import bratenia.ccma.core.editor.component.EditorActions;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.common.editor.core.EditorApp;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.common.editor.core.EditorServices;
import bratenia.ccma.core.editor.base.EditorWindow;
import bratenia.ccma.common.editor.files.FileModel;
import bratenia.ccma.common.editor.files.FileWindow;
import bratenia.ccma.common.editor.history.HistoryBar;
import bratenia.ccma.core.editor.menu.MenuActions;
import bratenia.ccma.common.editor.tools.ToolActions;
import bratenia.ccma.common.editor.undo.UndoSupport;
import bratenia.ccma.common.ui.settings.DocumentDirSetting;
import bratenia.utils.tasks.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * Application model and controller for the restraints editor.
 */
public final class AutofitResEditor extends EditorApp
{
	protected static DocumentDirSetting defaultDirSetting = null;

	// MODEL
	private final ProfileSession model;

	// CONTROLLER
	// Controller data and utilities
	private final ResEditorWindow window;
	private final ResEditorActions actions;
	private final HistoryBar history;

	// CONTROLLER
	// Document views
	private final ResultsTable panelBuilder;
	private final ResultsBar menuPanel;
	private final BottomPanelController bottomPanel;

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
        DocumentDirSetting setting = DocumentDirSetting.create("autofitreseditor.documentdir.lastused",
                                                        "autofitResEditor.documentdir.use.standard",
                                                        "autofitResEditor.documentdir.standard");
        setDocumentDirSetting(setting);

        model = new ProfileSession();
        this.actions = new ResEditorActions(this);
        this.history = new HistoryBar();
        this.panelBuilder = new ResultsTable(this);
        this.menuPanel = new ResEditorResultsBar(this);
        this.window = new ResEditorWindow(this);
        this.bottomPanel = new BottomPanelController(this);
    }

//  --------------------------------------------------------------------------
//  Exposed Overrides/Interfaces
//  --------------------------------------------------------------------------
    @Override
    public void dispose()
    {
        this.bottomPanel.dispose();
        this.panelBuilder.clearTable();
        this.menuPanel.detach();
        this.window.dispose();
        this.history.dispose();
        this.actions.dispose();
        this.model.dispose();
        super.dispose();
    }

	@Override
	public void openDocument(final DocumentSource source)
	{
		// Make sure that the window is visible and in front
		getWindow().show();
		getWindow().toFront();

		if (source != null)
		{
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
				WelcomeDialog dlg = new WelcomeDialog(AutofitResEditor.this);
				dlg.showDialog();
			}

		});

	}

	@Override
	public void exit()
	{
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
	public HistoryBar getHistoryBar()
	{
		return history;
	}

	public ResEditorWindow getWindow()
	{
		return window;
	}

	@Override
    protected EditorServices getServices()
    {
        return super.getServices();
    }

	public ResultsTable getPanelBuilder()
	{
		return panelBuilder;
	}

	public ResultsBar getMenuPanel()
	{
		return menuPanel;
	}

	@Override
	public EditorWindow getEditorWindow()
	{
		return getWindow();
	}

	@Override
	public EditorModelBase getEditorModel()
	{
		return getModel();
	}

    @Override
    public EditorActions getEditorActions()
    {
        return getActions();
    }

	@Override
	public SidebarEvents getSidebarEvents()
	{
		return getModel();
	}

    @Override
    public UndoSupport getUndoSupport()
    {
        return getActions();
    }

	@Override
	public MenuActions getMenuActions()
	{
		return getActions();
	}

	@Override
	public ToolActions getToolActions()
	{
		return getActions();
	}

	@Override
	public FileModel getFileModel()
	{
		return getModel();
	}

    @Override
    public FileWindow getFileWindow()
    {
        return getWindow();
    }
}
