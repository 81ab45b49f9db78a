package bratenia.ccma.common.framework.app;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.launch.input.LaunchInput;
import bratenia.ccma.common.framework.actions.ActionSupport;
import bratenia.ccma.common.framework.actions.MenuProvider;
import bratenia.ccma.common.framework.commands.CommandSupport;
import bratenia.ccma.common.framework.data.DataSupport;
import bratenia.ccma.common.framework.dialogs.DialogSupport;
import bratenia.ccma.common.framework.display.DisplayState;
import bratenia.ccma.common.framework.display.DisplaySupport;
import bratenia.ccma.common.framework.display.Document;
import bratenia.ccma.common.framework.display.sidebar.SidebarProvider;
import bratenia.ccma.common.framework.editor.EditorAddon;
import bratenia.ccma.common.framework.editor.EditorFrame;
import bratenia.ccma.common.framework.layout.LayoutSupport;
import bratenia.ccma.common.framework.output.OutputSupport;
import bratenia.ccma.common.framework.scene.SceneSupport;
import bratenia.ccma.common.framework.views.ViewModel;
import bratenia.ccma.common.framework.views.ViewState;
import bratenia.ccma.common.framework.views.ViewSupport;
import bratenia.ccma.common.framework.windows.WindowModel;
import bratenia.ccma.common.framework.windows.WindowSupport;
import bratenia.ccma.common.support.files.DocumentDirectoryPreference;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.editor.base.EditorModelBase;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.utils.tasks.BackgroundTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of an application module: runs its submitted tasks one after another off the graphics
 * thread and gives access to its parts.
 */
public abstract class ApplicationController implements ContextHolder
{
    /**
     * A single thread, so tasks never overlap and always run in the order submitted.
     */
    private final ExecutorService tasks;
    private EditorAddon addon;
    private DocumentDirectoryPreference documentDirectoryPreference;

    /**
     * The module type names the task thread.
     */
    protected ApplicationController(AppType appType)
    {
        this.tasks = Executors.newSingleThreadExecutor(r -> {
            // The thread is named after the module type in lower case, followed by "-tasks", so
            // the module's tasks can be found in a thread dump.
            Thread t = new Thread(r, appType.name().toLowerCase() + "-tasks");
            // A daemon thread, so a queued or running task never keeps the JVM from exiting.
            t.setDaemon(true);
            return t;
        });
    }

    protected void setDocumentDirectoryPreference(DocumentDirectoryPreference preference)
    {
        this.documentDirectoryPreference = preference;
    }

    /**
     * Queues the task; tasks run in the order submitted, and an error ends up with the thread's
     * uncaught exception handler. The first submission installs the addon.
     */
    public void submit(BackgroundTask task)
    {
        // The addon is created once, by the first submit, on the calling thread and not on the
        // task thread.
        if (addon == null)
        {
            addon = createEditorAddon();
        }
        // execute rather than submit: an exception is not kept in a Future, so it reaches the
        // uncaught exception handler, and the pool then starts a fresh thread for later tasks.
        tasks.execute(task::run);
    }

    /** Opens the module's window and the given input, or its default document if input is null. */
    public abstract void open(LaunchInput input);

    /** Brings the module to the user. */
    public abstract void activate();

    /** Releases the addon and stops the task queue. */
    public void shutdown()
    {
        // Still null when no task was ever submitted.
        if (addon != null)
        {
            addon.release();
        }
        // Interrupts the running task and drops the queued ones. A submit after this is rejected
        // with RejectedExecutionException.
        tasks.shutdownNow();
    }

    /** @return the module's main window, when it is a program window */
    @Override
    public WindowHolder getWindowHolder()
    {
        // Null when the frame is null or is not a WindowHolder.
        return getEditorFrame() instanceof WindowHolder window ? window : null;
    }

    protected abstract EditorAddon createEditorAddon();
    protected abstract MenuProvider getMenuProvider();
    public abstract SidebarProvider getSidebarProvider();
    public abstract AppState getAppState();
    public abstract AppModel getAppModel();
    public abstract ViewState getViewState();
    public abstract ViewModel getViewModel();
    public abstract ViewSupport getViewSupport();
    public abstract Document getDocument();
    public abstract DisplayState getDisplayState();
    public abstract DisplaySupport getDisplaySupport();
    public abstract DataSupport getDataSupport();
    public abstract ActionSupport getActionSupport();
    public abstract EditorFrame getEditorFrame();
    public abstract EditorModelBase getEditorModel();
    public abstract LayoutSupport getLayoutSupport();
    public abstract SidebarEvents getSidebarEvents();
    public abstract SceneSupport getSceneSupport();
    public abstract CommandSupport getCommandSupport();
    public abstract DialogSupport getDialogSupport();
    public abstract OutputSupport getOutputSupport();
    public abstract WindowModel getWindowModel();
    public abstract WindowSupport getWindowSupport();
}
