/*
 * Runs the simulator application by building its collaborating parts, each handed this controller,
 * and releasing all of them at shutdown before the base shutdown. The framework's many accessor
 * interfaces are answered by a few of these parts. SimulationState serves as the model, document,
 * data, sidebar events and window model. StateTracker serves as the app, view and display state,
 * SimulatorControls covers the support, action, command, dialog and output roles, and
 * SimulatorWindow serves as the frame. open shows the window, queues a task that opens a document,
 * then queues a background task for startup checks and the welcome dialog.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launch.input.DocumentLaunchInput;
import bratenia.ccma.application.launch.input.LaunchInput;
import bratenia.ccma.common.framework.actions.ActionSupport;
import bratenia.ccma.common.framework.actions.MenuProvider;
import bratenia.ccma.common.framework.app.AppModel;
import bratenia.ccma.common.framework.app.AppState;
import bratenia.ccma.common.framework.app.ApplicationController;
import bratenia.ccma.common.framework.commands.CommandSupport;
import bratenia.ccma.common.framework.data.DataSupport;
import bratenia.ccma.common.framework.dialogs.DialogSupport;
import bratenia.ccma.common.framework.display.DisplayState;
import bratenia.ccma.common.framework.display.DisplaySupport;
import bratenia.ccma.common.framework.display.Document;
import bratenia.ccma.common.framework.display.sidebar.SidebarProvider;
import bratenia.ccma.common.framework.editor.EditorAddon;
import bratenia.ccma.common.framework.editor.EditorFrame;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.common.framework.layout.LayoutContext;
import bratenia.ccma.common.framework.layout.LayoutSupport;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.common.framework.output.OutputSupport;
import bratenia.ccma.common.framework.scene.SceneSupport;
import bratenia.ccma.common.framework.views.ViewModel;
import bratenia.ccma.common.framework.views.ViewState;
import bratenia.ccma.common.framework.views.ViewSupport;
import bratenia.ccma.common.framework.windows.WindowModel;
import bratenia.ccma.common.framework.windows.WindowSupport;
import bratenia.ccma.common.support.files.DocumentDirectoryPreference;
import bratenia.ccma.common.support.startup.checks.StartupChecks;
import bratenia.ccma.reassign.WelcomeDialog;
import bratenia.ccma.simulator.model.SimulationState;
import bratenia.ccma.simulator.state.StateTracker;
import bratenia.ccma.simulator.support.BindingTool;
import bratenia.ccma.simulator.support.TaskRunner;
import bratenia.ccma.simulator.support.launch.documents.OpenDocumentTask;
import bratenia.ccma.simulator.support.launch.documents.SimulatorAddon;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

import com.google.common.base.Preconditions;

public final class SimulatorController
        extends ApplicationController
{
    /**
     * Each part is created once in the constructor and released in shutdown.
     */
    private final SimulatorWindow window;
    private final SimulatorControls controls;
    private final SimulationState documentModel;
    private final StateTracker stateTracker;
    private final SidebarProvider sidebarSupplier;
    private final SceneManager sceneManager;
    private final SelectionHandler selectionHandler;
    private final ViewContext viewContext;
    private final MenuProvider menuProvider;
    private final BindingTool bindingTool;
    private final PanelLoader panelLoader;
    private final TaskRunner runner;

    public SimulatorController()
    {
        super(AppType.SIMULATOR);
        // The document folder choice is kept under these three simulator-specific preference keys.
        setDocumentDirectoryPreference(DocumentDirectoryPreference.of("simulator.documentdir.lastused", "simulator.documentdir.use.standard", "simulator.documentdir.standard"));

        // Creation order matters: a part that calls a getter of this controller while it is being
        // constructed sees null for any field assigned after it, such as the window created near
        // the end.
        documentModel = new SimulationState();
        controls = new SimulatorControls(this);
        selectionHandler = new SelectionHandler(this);
        panelLoader = new PanelLoader(this);
        stateTracker = new StateTracker(this);
        sceneManager = new SceneManager(this);
        menuProvider = new SimulatorMenus(this);
        sidebarSupplier = new SimulatorSidebars(this);
        viewContext = new ViewContext(this);
        window = new SimulatorWindow(this);
        bindingTool = new BindingTool(this);
        runner = new TaskRunner(this);
    }

    @Override
    public void shutdown()
    {
        // Every part is released, starting with the task runner and binding tool and ending with
        // the document model, before the base shutdown runs.
        runner.release();
        bindingTool.release();
        controls.release();
        sidebarSupplier.release();
        menuProvider.release();
        stateTracker.release();
        selectionHandler.release();
        panelLoader.release();
        sceneManager.release();
        window.release();
        viewContext.release();
        documentModel.release();
        super.shutdown();
    }

    @Override
    public void activate()
    {
        // Activation runs through the controls' action rather than calling the window directly.
        getControls().activateAction.fire();
    }

    @Override public void open(final LaunchInput input)
    {
        Checks.checkThread(true);

        getWindow().show();
        getWindow().toFront();

        // A non-null input must be a DocumentLaunchInput, otherwise checkArgument throws
        // IllegalArgumentException; with no input a default document is opened.
        if (input != null)
        {
            Preconditions.checkArgument(input instanceof DocumentLaunchInput);
            DocumentLaunchInput documentInput = (DocumentLaunchInput) input;
            submit(new OpenDocumentTask(this, documentInput));
        }
        else
        {
            submit(OpenDocumentTask.createDefault(this));
        }

        // Submitted after the open task; the welcome dialog is shown only when activation does not
        // suppress it.
        submit(new BackgroundTask(false,false)
        {
            @Override
            public void run()
            {
                // The base run executes before the startup checks, which are told whether the
                // installation is activated.
                super.run();
                StartupChecks.perform(SimulatorController.this, Activation.getInstance().isActivated());

                if (!Activation.getInstance().isWelcomeSuppressed())
                {
                    new WelcomeDialog(SimulatorController.this).showDialog();
                }
            }
        });
    }

    public SimulatorWindow getWindow() {
        return window;
    }
    public SimulatorControls getControls()
    {
        return controls;
    }
    public SimulationState getDocumentModel() {
        return documentModel;
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    @Override protected MenuProvider getMenuProvider()
    {
        return menuProvider;
    }
    public StateTracker getStateTracker()
    {
        return stateTracker;
    }
    @Override public SidebarProvider getSidebarProvider()
    {
        return sidebarSupplier;
    }
    public LayoutContext getViewContext() {
        return viewContext;
    }
    public SelectionHandler getSelectionHandler() {
        return selectionHandler;
    }
    // The addon is only created for activated installations
    @Override protected EditorAddon createEditorAddon()
    {
        return Activation.getInstance().isActivated() ? new SimulatorAddon(this) : null;
    }
    /**
     * StateTracker answers for the app, view and display state.
     */
    @Override public AppState getAppState() {
        return getStateTracker();
    }
    /**
     * SimulationState answers for the model, view model, document, data, editor model, sidebar
     * events and window model.
     */
    @Override public AppModel getAppModel()
    {
        return getDocumentModel();
    }
    @Override public ViewState getViewState()
    {
        return getStateTracker();
    }
    @Override public ViewModel getViewModel()
    {
        return getDocumentModel();
    }
    @Override public ViewSupport getViewSupport()
    {
        // SimulatorControls answers for the view, display, action, layout, command, dialog and
        // output support.
        return getControls();
    }
    @Override public Document getDocument()
    {
        return getDocumentModel();
    }
    @Override public DisplayState getDisplayState()
    {
        return getStateTracker();
    }
    @Override public DisplaySupport getDisplaySupport()
    {
        return getControls();
    }
    @Override public DataSupport getDataSupport()
    {
        return getDocumentModel();
    }
    @Override public ActionSupport getActionSupport()
    {
        return getControls();
    }
    @Override public EditorFrame getEditorFrame()
    {
        // SimulatorWindow answers both as the editor frame and as the window support.
        return getWindow();
    }
    @Override public EditorModelBase getEditorModel()
    {
        return getDocumentModel();
    }
    @Override public LayoutSupport getLayoutSupport()
    {
        return getControls();
    }
    @Override public SidebarEvents getSidebarEvents()
    {
        return getDocumentModel();
    }
    @Override public SceneSupport getSceneSupport()
    {
        return getSceneManager();
    }
    @Override public CommandSupport getCommandSupport()
    {
        return getControls();
    }
    @Override public DialogSupport getDialogSupport()
    {
        return getControls();
    }
    @Override public OutputSupport getOutputSupport()
    {
        return getControls();
    }
    @Override public WindowModel getWindowModel()
    {
        return getDocumentModel();
    }
    @Override public WindowSupport getWindowSupport()
    {
        return getWindow();
    }
}
