/*
 * Top-level reference card editor that creates and wires together its state, actions, status bar,
 * files pane, sidebar and window. Every component receives the editor and reaches the others
 * through its getters, so the constructor builds them in dependency order and dispose tears them
 * down before releasing the state. The AbstractEditor accessors resolve to two objects:
 * FileActions serves every actions role and RefEditorState every model and event role.
 * openInitialFile shows the window, opens a file when one is given and then shows the welcome
 * dialog.
 */
package bratenia.ccma.refeditor;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.files.types.DocumentFile;
import bratenia.ccma.application.files.types.RefCardFile;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.editor.base.EditorContext;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.base.EditorWindow;
import bratenia.ccma.core.editor.commands.CommandActions;
import bratenia.ccma.core.editor.component.AbstractEditor;
import bratenia.ccma.core.editor.component.AbstractFilesPane;
import bratenia.ccma.core.editor.component.EditorActions;
import bratenia.ccma.core.editor.document.Document;
import bratenia.ccma.core.editor.document.DocumentModel;
import bratenia.ccma.core.editor.history.HistoryActions;
import bratenia.ccma.core.editor.menu.MenuActions;
import bratenia.ccma.core.editor.sidebar.AbstractSidebar;
import bratenia.ccma.core.editor.sidebar.SidebarActions;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.core.editor.status.StatusBar;
import bratenia.ccma.core.ui.data.RefCardLibrary;
import bratenia.ccma.i.refcards.DefaultRefCardFile;
import bratenia.ccma.i.refcards.undo.file.OpenRefCardTask;
import bratenia.ccma.refeditor2.RefEditorState;
import bratenia.utils.tasks.BackgroundTask;

import com.google.common.base.Preconditions;

import java.nio.file.Paths;

/**
 * Component for editing reference compound files and related file types.
 */
public final class RefEditor extends AbstractEditor
{
	// Loaded once, on first construction
	protected static RefCardLibrary refCards = null;

	//---------------------------------------------------------------------
	// Conventional editor members
	//---------------------------------------------------------------------

	private final MainWindow window;

	private final FileActions fileActions;

	private final RefEditorState state;

	private final StatusBar statusBar;
	private final FilesPane filesPane;
	private final Sidebar sidebar;

	private final DefaultRefCardFile defaultRefCardFile;

	//---------------------------------------------------------------------
	// Construction and initialization
	//---------------------------------------------------------------------

	/**
	 * Default constructor.
	 */
	public RefEditor()
	{
		super(AppType.REFEDITOR);

		// refCards is static, so only the first editor loads the library from the configured
		// location and later editors reuse it.
		if (refCards == null)
			refCards = RefCardLibrary.load(Paths.get(Config.getString("platform.refcards.override.location")));

		setRefCards(refCards);

		// The state comes first because components built below, such as the sidebar's compound
		// panel and the window's menu bar, call getState while they are constructed.
		state = new RefEditorState();

		fileActions = new FileActions(this);
		statusBar = new StatusBar();
		// The files pane is created before the sidebar because the Sidebar constructor puts
		// getFilesPane into its panel map.
		filesPane = new FilesPane(this);
		sidebar = new Sidebar(this);
		// The window comes after those it reads: its layout calls getFileActions, getSidebar and
		// getStatusBar, so those fields must already be set.
		window = new MainWindow(this);
		defaultRefCardFile = new DefaultRefCardFile(this);
	}

	@Override
	public void dispose()
	{
		defaultRefCardFile.dispose();
		filesPane.dispose();
		fileActions.dispose();
		statusBar.dispose();
		sidebar.dispose();
		window.dispose();
		// The state is released only after the sidebar and window are disposed, since the compound
		// panel and menu bar remove their listeners from it during their dispose.
		state.release();

		super.dispose();
	}

	//---------------------------------------------------------------------
	// Component overrides
	//---------------------------------------------------------------------

	/**
	 * Initial file action shows the window, brings it to the front, opens the specified file
	 * and then shows the welcome dialog.
	 */
	@Override
	public void openInitialFile(DocumentFile file)
	{
		// Force the window to show
		getWindow().show();
		getWindow().toFront();

		if (file != null)
		{
			// Any non-null file must be a RefCardFile, otherwise checkArgument throws
			// IllegalArgumentException before any task is run.
			Preconditions.checkArgument(file instanceof RefCardFile);

			RefCardFile openFile = (RefCardFile) file;
			execute(new OpenRefCardTask(this, openFile));
		}

		// The welcome dialog is handed to execute after any open task and is shown even when no
		// file is given.
		execute(new BackgroundTask(false, false)
		{
			@Override
			public void run()
			{
				new WelcomeDialog(RefEditor.this).showDialog();
			}
		});
	}

	@Override
	public void requestExit()
	{
		// Exit requests take the same path as the Exit menu item, so both end in
		// ExitRefEditorAction.
		getFileActions().exitAction.fire();
	}

	//---------------------------------------------------------------------
	// Editor and domain access methods
	//---------------------------------------------------------------------

	public RefEditorState getState()
	{
		return state;
	}

	public AbstractSidebar getSidebar()
	{
		return sidebar;
	}

	public FileActions getFileActions()
	{
		return fileActions;
	}

	@Override
	public StatusBar getStatusBar()
	{
		return statusBar;
	}

	public MainWindow getWindow()
	{
		return window;
	}

	@Override
	protected EditorContext getContext()
	{
		return super.getContext();
	}

	@Override
	protected AbstractFilesPane getFilesPane()
	{
		return filesPane;
	}

	//---------------------------------------------------------------------
	// AbstractEditor API methods
	//---------------------------------------------------------------------

	@Override
	public EditorActions getActions()
	{
		// FileActions also answers for the sidebar, history, menu and command actions below, so it
		// must be assignable to each of those types.
		return getFileActions();
	}

	@Override
	public EditorWindow getEditorWindow()
	{
		return getWindow();
	}

	@Override
	public EditorModelBase getModel()
	{
		// The same state object also serves as the sidebar events and the document model below.
		return getState();
	}

	@Override
	public SidebarActions getSidebarActions()
	{
		return getFileActions();
	}

	@Override
	public SidebarEvents getSidebarEvents()
	{
		return getState();
	}

	@Override
	public HistoryActions getHistoryActions()
	{
		return getFileActions();
	}

	@Override
	public MenuActions getMenuActions()
	{
		return getFileActions();
	}

	@Override
	public CommandActions getCommandActions()
	{
		return getFileActions();
	}

	@Override
	public DocumentModel getDocumentModel()
	{
		return getState();
	}

	@Override
	public Document getDocument()
	{
		// The main window is what callers receive as the Document.
		return getWindow();
	}

}
