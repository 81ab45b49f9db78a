package bratenia.ccma.profiler.actions;

import bratenia.ccma.application.AppType;
import bratenia.ccma.autofit.task.ConcentrationUnitsTask;
import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.compoundset.CompoundSetView;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.app.document.DocumentController;
import bratenia.ccma.core.gui.status.StatusDisplay;
import bratenia.ccma.core.profiling.model.analysis.Analysis;
import bratenia.ccma.core.ui.controls.menus.ActionButton;
import bratenia.ccma.core.ui.controls.menus.ActionMenuItem;
import bratenia.ccma.core.ui.controls.menus.MenuBarSupport;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.ccma.dialogs.WelcomeDialog;
import bratenia.ccma.graphview.ClusterNavigator;
import bratenia.ccma.graphview.SpectrumGraph;
import bratenia.ccma.profiler.core.tasks.file.OpenSpectrumTask;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.table.CompoundFilterBox;
import bratenia.ccma.profiler.table.ProfilerCompoundTable;
import bratenia.ccma.profiler.tools.operations.RegionFilter;
import bratenia.ccma.spectrum.edit.SpectrumDetailsPane;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;

import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCombination;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The Profiler: one window holding a spectrum document with its profiles. It owns the model
 * ({@link Metadata}), the compound table, the actions ({@link ProfilerActionController}) and the window
 * with its menus, toolbar, spectrum graph, compound sets, compound table and spectrum details, and runs the
 * tasks the actions start.
 */
public final class BatchContext implements DocumentController, ContextHolder
{
	private final Metadata metadata = new Metadata();
	private final WindowHolder window = new WindowHolder();
	private final StatusDisplay status = new StatusDisplay();
	private final CompoundFilterBox inputBox = new CompoundFilterBox(metadata);
	private final ProfilerCompoundTable table;
	private final ProfilerActionController actions;
	private final SpectrumGraph graph;
	private final ObservableList<RegionFilter> regionFilters = FXCollections.observableArrayList();

	public BatchContext()
	{
		// JavaFX builds and shows windows only on its application thread, and this constructor
		// does both.
		Checks.checkThread(true);
		metadata.setConcentrationUnits(ConcentrationUnitsTask.getDefaultUnits());
		// Passes this before graph is assigned, so spectra() returns null until the graph is built
		// below. Code run from these constructors must not rely on it.
		table = new ProfilerCompoundTable(this);
		// Must come before createMenuBar and createToolBar, which read the action fields, and
		// before the close handler that fires exitProfilerAction.
		actions = new ProfilerActionController(this);
		// Lets the table take all height in the box left over below the filter field.
		VBox.setVgrow(table, Priority.ALWAYS);
		SplitPane lists = new SplitPane(new CompoundSetView(this), new VBox(inputBox, table));
		graph = new SpectrumGraph(this);
		SplitPane center = new SplitPane(graph, lists);
		center.setOrientation(Orientation.VERTICAL);
		BorderPane root = new BorderPane(center);
		root.setTop(new VBox(createMenuBar(), createToolBar()));
		root.setRight(new SpectrumDetailsPane(this));
		root.setBottom(status);
		root.setLeft(new ClusterNavigator(this));
		// Initial window size: 1200 by 800.
		window.setScene(new Scene(root, 1200, 800));
		window.setTitle(AppType.PROFILER.getTitle());
		window.setOnCloseRequest(event ->
		{
			// Consuming the event keeps the window open, so closing always goes through the exit
			// action, which decides whether the window closes.
			event.consume();
			actions.exitProfilerAction.fire();
		});
		// Keeps the title in step with the file name and the modified marker.
		metadata.addListener(key -> updateTitle(), Metadata.Key.SOURCE, Metadata.Key.MODIFIED, Document.Property.SPECTRUM);
		// Marked ready only after every view and listener above exists.
		metadata.setReady(true);
		window.show();
	}

	/**
	 * Opens the given document, or shows the welcome dialog if there is none.
	 *
	 * @param file a .cnx or JASON file, or {@code null}
	 */
	public void openDocument(Path file)
	{
		// No file opens the welcome dialog instead of a task.
		if (file == null)
		{
			new WelcomeDialog(this).show();
		}
		else
		{
			execute(new OpenSpectrumTask(this, file));
		}
	}

	private MenuBar createMenuBar()
	{
		ProfilerActionController a = actions;
		// A null item becomes a separator, and a Menu nests as a submenu.
		MenuBar bar = new MenuBar(
			menu(ProfilerMessages.fileMenuText$, a.openSpectrumAction, a.saveSpectrumAction, a.saveSpectrumAsAction,
				a.closeSpectrumAction, null, a.importMetaProfileAction, a.importMetaProfileFileAction,
				menu(ProfilerMessages.exportMenuText$, a.exportProfiledPackAction, a.exportProfiledCompoundsAction,
					a.exportCompoundTableAction, a.exportDataAction, a.exportDmAction),
				null, a.sendToProcessorAction, null, a.exitProfilerAction),
			menu(ProfilerMessages.editMenuText$, a.undoAction, a.redoAction, null, a.selectAllAction,
				a.rememberSelectionAction, a.restoreSelectionAction, null, a.addStarAction, a.unstarAction,
				a.addConcLockAction, a.clearConcLocksAction, a.addPinAction, a.unpinAction, a.addPeakAnnotationAction,
				a.clearPeakAnnotationsAction, a.chooseColorAction, a.clearColorsAction, null, a.concScaleAction,
				a.clearConcentrationsAction, a.adjustConcMaximumAction, a.resetCompoundAction, null,
				a.addTransfLockAction, a.clearTransfLocksAction, a.clearTransformsAction),
			menu(ProfilerMessages.viewMenuText$, a.sumLineAction, a.subtractionLineAction,
				menu(ProfilerMessages.unitsMenuText$, a.mmolPerLitreAction, a.micromolPerLitreAction,
					a.mgPerDlitreAction),
				a.toggleClusterNavigatorAction, a.enforceXformWindowsAction, a.changeCompoundTableColumnsAction),
			menu(ProfilerMessages.fitMenuText$, a.fitConcentrationsAction, a.fitConcentrationsQuickAction,
				a.autofitAction, a.clearFitAction, null, a.snapOnSumLineAction, a.snapOnSubtractionLineAction,
				a.sumLineSnapAction, a.subtractionLineSnapAction, null, a.proposePhAction, a.spectralBinningAction,
				a.filterCompoundAction),
			menu(ProfilerMessages.batchMenuText$, a.batchAutoFitAction, a.batchLegacyAutoFitAction,
				a.batchLinearFitAction, a.batchLinearFitSelectedAction, a.batchEditAction, a.batchImportProfileAction,
				a.batchProfileUpdateAction, null, a.batchSnapCompoundAction, a.batchSnapSelectedCompoundsAction,
				a.batchSnapSelectedClustersAction, a.batchSnapClustersRegionAction, null, a.batchAutoPhAction,
				a.batchAutoPhSelectedCompoundsAction, a.batchAutoPhSelectedClustersAction, null,
				a.batchLockSelectedClustersAction, a.batchUnlockSelectedClustersAction, a.batchLockConcSelectedAction,
				a.batchUnlockConcSelectedAction, a.batchLockClustersRegionAction, a.batchUnlockClustersRegionAction,
				a.batchLockCompoundsRegionAction, a.batchUnlockCompoundsRegionAction, null,
				a.batchClearTransformsSelectedCompoundsAction, a.batchClearTransformsSelectedClustersAction,
				a.batchClearTransformsRegionAction, null, a.batchAlignAction, a.batchChemShiftsStatisticsAction,
				a.batchCsiLineWidthAction, a.batchEreticQuantificationAction),
			menu(ProfilerMessages.toolsMenuText$, a.autofitRestraintsEditorAction, a.configureClusterLimitsAction),
			menu(ProfilerMessages.debugMenuText$, a.generateOverwriteTransformAction, a.regenerateSumLineAction,
				a.calculateMatchFactorsAction, a.calculateConcConfIntervalAction, a.doThatThingAction, a.getInfoAction));
		MenuBarSupport.configure(bar);
		return bar;
	}

	/** @return a menu of actions, menus and separators ({@code null}) */
	private static Menu menu(String title, Object... items)
	{
		Menu menu = new Menu(title);
		for (Object item : items)
		{
			// Anything that is neither null, a MenuItem nor an AppAction fails the cast with a
			// ClassCastException.
			menu.getItems().add(item == null ? new SeparatorMenuItem() : item instanceof MenuItem ? (MenuItem) item
				: item(((AppAction) item)));
		}
		return menu;
	}

	/** @return a menu item for an action; a check item for an action with a selected state */
	private static MenuItem item(AppAction action)
	{
		// A bound selected property marks a toggle action, which gets a check item that shows its
		// state.
		if (action.selectedProperty().isBound())
		{
			CheckMenuItem check = new CheckMenuItem();
			check.textProperty().bind(action.nameProperty());
			check.disableProperty().bind(action.enabledProperty().not());
			// An action with no hot key gets no accelerator.
			check.setAccelerator(action.getHotKey() == null ? null : KeyCombination.valueOf(action.getHotKey()));
			check.setGraphic(action.getGraphic());
			check.setSelected(action.selectedProperty().get());
			// Keeps the check mark in step when the action's state changes from anywhere else.
			action.selectedProperty().addListener((o, before, now) -> check.setSelected(now));
			check.setOnAction(event ->
			{
				// A CheckMenuItem flips its own mark on click. Resetting it to the action's state
				// first means only the action's change, through the listener above, moves the
				// mark.
				check.setSelected(action.selectedProperty().get());
				action.fire();
			});
			return check;
		}
		return new ActionMenuItem(action);
	}

	private ToolBar createToolBar()
	{
		ProfilerActionController a = actions;
		ToolBar bar = new ToolBar();
		for (AppAction action : new AppAction[] {a.openSpectrumAction, a.saveSpectrumAction, a.undoAction,
			a.redoAction, a.selectAllAction, a.fitConcentrationsAction, a.autofitAction, a.snapOnSumLineAction})
		{
			ActionButton button = new ActionButton(action);
			// A bound text property cannot be set, so it is unbound first. This leaves icon-only
			// buttons.
			button.textProperty().unbind();
			button.setText(null);
			bar.getItems().add(button);
		}
		return bar;
	}

	private void updateTitle()
	{
		Path source = metadata.getSource();
		// For example, source /data/a.cnx, when modified, gives the app title followed by " -
		// a.cnx *". With no source, only the marker is added.
		window.setTitle(AppType.PROFILER.getTitle() + (source == null ? "" : " - " + source.getFileName())
			+ (metadata.isModified() ? " *" : ""));
	}

	/** Runs a task of this window: undoable edits are kept for undo. */
	@Override
	public void execute(BackgroundTask task)
	{
		actions.execute(task);
	}

	public void runOnUiThread(Runnable runnable)
	{
		Checks.run(runnable);
	}

	public WindowHolder getWindow()
	{
		return window;
	}

	/** @return the window that owns the Profiler's dialogs */
	public WindowHolder getOwner()
	{
		return window;
	}

	/** @return the quick filter above the compound table */
	public CompoundFilterBox getInputBox()
	{
		return inputBox;
	}

	/** @return the folder of the document's file, else the user's home folder */
	public Path getWorkingDirectory()
	{
		Path source = metadata.getSource();
		// toAbsolutePath gives a bare name like "a.cnx" a real parent folder. getParent is still
		// null for a root path, which falls back to the home folder.
		Path folder = source == null ? null : source.toAbsolutePath().getParent();
		return folder != null ? folder : Path.of(System.getProperty("user.home"));
	}

	/** @return the folder files are chosen in ({@link #getWorkingDirectory()}) */
	public Path getDirectory()
	{
		return getWorkingDirectory();
	}

	/** @return the folder batch input files are chosen in ({@link #getWorkingDirectory()}) */
	public Path getSourceDir()
	{
		return getWorkingDirectory();
	}

	/** @return the document's selection state: selected region and compounds ({@link #getMetadata()}) */
	public Metadata getSelection()
	{
		return metadata;
	}

	/** @return the context whose window shows the errors of its tasks */
	public ContextHolder getErrorHandler()
	{
		// This window itself shows the errors of its tasks.
		return this;
	}

	@Override
	public WindowHolder getWindowHolder()
	{
		return window;
	}

	/**
	 * Every state accessor of this class returns this same Metadata instance.
	 */
	public Metadata getMetadata()
	{
		return metadata;
	}

	/** @return the document's selection state, as the batch wizards read it ({@link #getMetadata()}) */
	public Metadata getSource()
	{
		return metadata;
	}

	/** @return the document and selection state a batch run reads ({@link #getMetadata()}) */
	public Metadata state()
	{
		return metadata;
	}

	/** @return the document state ({@link #getMetadata()}) */
	public Metadata getProject()
	{
		return metadata;
	}

	/** @return the view state holding the selected region per unit ({@link #getMetadata()}) */
	public Metadata getUnitConfig()
	{
		return metadata;
	}

	@Override
	public Document getDocument()
	{
		return metadata;
	}

	public Analysis getBatchAnalysis()
	{
		return metadata;
	}

	/** @return the spectrum graph */
	public SpectrumGraph spectra()
	{
		return graph;
	}

	public ProfilerCompoundTable getTable()
	{
		return table;
	}

	/** @return the region filters of the compound table, in the order they were made */
	public ObservableList<RegionFilter> regionFilters()
	{
		return regionFilters;
	}

	public ProfilerActionController getActions()
	{
		return actions;
	}

	/** @return the window's status line */
	public StatusDisplay getStatusDisplay()
	{
		return status;
	}

	/** Closes the window for good. */
	public void dispose()
	{
		// The window is closed last, after the actions, table and graph shown in it are disposed.
		actions.dispose();
		table.dispose();
		graph.dispose();
		window.close();
	}
}
