package bratenia.ccma.processor;

import bratenia.ccma.app.model.spectrum.processing.Phase;
import bratenia.ccma.application.AppType;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.application.prefs.keys.DefaultSettings;
import bratenia.ccma.autophase.AutoPhase;
import bratenia.ccma.autophase.Autophaser;
import bratenia.ccma.base.view.chart.SpectrumChart;
import bratenia.ccma.batchwizard.BatchProcessWizard;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.app.context.ContextHolder;
import bratenia.ccma.core.app.document.Document;
import bratenia.ccma.core.app.document.DocumentController;
import bratenia.ccma.core.data.spectrum.Peak;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.gui.status.StatusDisplay;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.model.events.ModelListeners;
import bratenia.ccma.core.model.spectrum.action.Action;
import bratenia.ccma.core.profiling.model.analysis.Analysis;
import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.common.ui.action.core.AppActionBuilder;
import bratenia.ccma.common.ui.action.core.UndoHistory;
import bratenia.ccma.core.ui.controls.menus.ActionMenu;
import bratenia.ccma.core.ui.controls.menus.ActionMenuItem;
import bratenia.ccma.core.ui.controls.menus.MenuBarSupport;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialogs.info.InfoDialog;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.ccma.desktop.FidUtils;
import bratenia.ccma.g.f.broadening.BroadeningPage;
import bratenia.ccma.g.f.overlay.PhPanel;
import bratenia.ccma.gui.Messages;
import bratenia.ccma.gui.tasks.spectrum.edit.operations.ApplyOperationTask;
import bratenia.ccma.nmr.fid.conversion.source.SpectrumBuilder;
import bratenia.ccma.nmr.fidimport.JsonNmrFidSource;
import bratenia.ccma.nmr.jason.reader.JasonSpectrumReader;
import bratenia.ccma.spectrum.edit.SpectrumDetailsPane;
import bratenia.ccma.ui.PreferencesView;
import bratenia.utils.Strings2;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The Processor: a window holding one spectrum, its document, with the spectrum chart, a tool area for the
 * processing pages (line broadening, pH calibration), the spectrum details sidebar and the menus. It opens JASON
 * spectra, runs the tasks that process or edit the spectrum one after the other on its task thread, keeps them for
 * undo and redo, and hosts the batch process wizard and the preferences dialog.
 */
public final class ProcessorContext implements DocumentController, Analysis, ContextHolder
{
	private final WindowHolder window = new WindowHolder();
	private final StatusDisplay status = new StatusDisplay();
	private final Peak peak = new Peak();
	private final ModelListeners listeners = new ModelListeners();
	/**
	 * One daemon thread runs the tasks strictly in submission order and does not keep the JVM
	 * alive once the window is gone.
	 */
	private final ExecutorService tasks = Executors.newSingleThreadExecutor(r ->
	{
		Thread thread = new Thread(r, AppType.PROCESSOR.getName() + " tasks");
		thread.setDaemon(true);
		return thread;
	});
	private final UndoHistory history = new UndoHistory();
	private final SpectrumChart chart = new SpectrumChart(this);
	private final SpectrumDetailsPane details;
	private final BorderPane toolArea = new BorderPane();
	private final SplitPane center = new SplitPane(chart);
	/**
	 * Run once when the shown tool closes; null when no tool is shown.
	 */
	private Runnable toolClosing;

	private Spectrum spectrum;
	private SampleInfo sampleInfo;
	private Path source;
	private boolean modified;

	public final AppAction openAction = AppActionBuilder.create().name(Messages.processorOpenActionName$)
		.icon("/graphics/icons/common/24x24/open.png").hotKey("Shortcut+O").onAction(event -> chooseFile()).build();
	public final AppAction batchAction = AppActionBuilder.create().name(Messages.processorBatchActionName$)
		.onAction(event -> new BatchProcessWizard(this).getPageModel()).build();
	public final AppAction preferencesAction = AppActionBuilder.create()
		.name(CompoundFileMessages.preferencesActionName$).icon("/graphics/icons/common/24x24/preferences.png")
		.onAction(event -> showPreferences()).build();
	public final AppAction exitAction = AppActionBuilder.create().name(Messages.processorExitActionName$)
		.icon("/graphics/icons/common/24x24/exit.png").hotKey("Shortcut+Q").onAction(event -> dispose()).build();
	public final AppAction undoAction = AppActionBuilder.create().name(CompoundFileMessages.undoActionName$)
		.icon("/graphics/icons/common/24x24/undo.png").hotKey("Shortcut+Z").onAction(event -> step(true)).build();
	public final AppAction redoAction = AppActionBuilder.create().name(CompoundFileMessages.redoActionName$)
		.icon("/graphics/icons/common/24x24/redo.png").hotKey("Shortcut+Y").onAction(event -> step(false)).build();
	public final AppAction broadeningAction = AppActionBuilder.create().name(Messages.processorBroadeningActionName$)
		.onAction(event -> new BroadeningPage(this, -1).open()).build();
	public final AppAction phAction = AppActionBuilder.create().name(Messages.processorPhActionName$)
		.onAction(event -> showPhPanel()).build();
	public final AppAction autoPhaseAction = AppActionBuilder.create().name(Messages.processorAutoPhaseActionName$)
		.onAction(event -> execute(new ApplyOperationTask(this, autoPhase(false), -1))).build();
	public final AppAction zeroPhaseAction = AppActionBuilder.create().name(Messages.processorZeroPhaseActionName$)
		.onAction(event -> execute(new ApplyOperationTask(this, autoPhase(true), -1))).build();

	/** Builds the window and shows it; call on the graphics thread. */
	public ProcessorContext()
	{
		// JavaFX nodes and the window are built here, so this must run on the graphics thread.
		Checks.checkThread(true);
		details = new SpectrumDetailsPane(this);
		Tab detailsTab = new Tab(SpectrumDetailsPane.DESCRIPTOR.getName(), details);
		detailsTab.setId(SpectrumDetailsPane.DESCRIPTOR.getId());
		detailsTab.setGraphic(SpectrumDetailsPane.DESCRIPTOR.getIcon() == null ? null : new ImageView(SpectrumDetailsPane.DESCRIPTOR.getIcon()));
		detailsTab.setClosable(false);
		TabPane sidebar = new TabPane(detailsTab);
		MenuBar menuBar = new MenuBar(
			menu(Messages.processorFileMenu$, openAction, batchAction, preferencesAction, exitAction),
			menu(Messages.processorEditMenu$, undoAction, redoAction),
			menu(Messages.processorProcessMenu$, broadeningAction, phAction, autoPhaseAction, zeroPhaseAction));
		MenuBarSupport.configure(menuBar);
		BorderPane root = new BorderPane(center, menuBar, sidebar, status, null);
		window.setScene(new Scene(root, 1200, 760));
		// The window's own close button goes through the exit action, so dispose runs and the task
		// thread stops.
		window.setOnCloseRequest(event ->
		{
			event.consume();
			exitAction.fire();
		});
		// The empty document: processing actions disabled and no file name in the title.
		updateActions();
		updateTitle();
		window.show();
	}

	private static ActionMenu menu(String name, AppAction... actions)
	{
		ActionMenu menu = new ActionMenu(name);
		for (AppAction action : actions)
			menu.getItems().add(new ActionMenuItem(action));
		return menu;
	}

	/**
	 * Opens the given spectrum, or shows the welcome dialog if there is none.
	 *
	 * @param file a JASON spectrum (.jjj or .jjh5), or {@code null}
	 */
	public void openDocument(Path file)
	{
		if (file == null)
		{
			new InfoDialog(this, Messages.processorWelcomeText$, null, true, DefaultSettings.WELCOME_DIALOG).showDialog();
			return;
		}
		// Reading is queued on the task thread behind any running task; only setContent goes back
		// to the graphics thread.
		execute(new BackgroundTask(false, false)
		{
			@Override
			public void run()
			{
				super.run();
				try
				{
					Spectrum read = readSpectrum(file);
					Checks.run(() -> setContent(read, file));
				}
				catch (IOException | RuntimeException e)
				{
					Log.error("Cannot open " + file, e);
					// Cancelling keeps the failed open out of the undo history, as execute records
					// only uncancelled tasks.
					setCancelled(true);
					Dialogs.show(window, Strings2.format(Messages.processorOpenFailedText$, file, e.getMessage()),
						CompoundFileMessages.errorTitle$, Dialogs.ERROR, true);
				}
			}
		});
	}

	// Reads a JASON spectrum with the reader of its format
	private static Spectrum readSpectrum(Path file) throws IOException
	{
		// Builders are tried in this order; the first that accepts the file reads it.
		for (SpectrumBuilder builder : List.of(JsonNmrFidSource.createBuilder(), JasonSpectrumReader.createBuilder()))
		{
			if (builder.accepts(file))
				return builder.build(file);
		}
		// Reported as an IOException so openDocument shows it like any read failure.
		throw new IOException(Messages.processorNotSpectrumText$);
	}

	private void chooseFile()
	{
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(Messages.processorSpectrumFilesFilter$, "*.jjj", "*.jjh5"));
		// The stored folder may no longer exist; only an existing one is used as the start.
		File folder = getBaseDirectory().toFile();
		if (folder.isDirectory())
			chooser.setInitialDirectory(folder);
		File chosen = chooser.showOpenDialog(window);
		if (chosen != null)
			openDocument(chosen.toPath());
	}

	/**
	 * Shows a spectrum another program sends, as if read from the file; call on the graphics thread.
	 *
	 * @param newSpectrum the spectrum, which this window then owns
	 * @param file the file the spectrum came from
	 */
	public void openSpectrum(Spectrum newSpectrum, Path file)
	{
		setContent(newSpectrum, file);
	}

	// Replaces the document by a spectrum read from the file
	private void setContent(Spectrum newSpectrum, Path file)
	{
		// The shown tool's close action runs before the spectrum changes under it.
		closeTool();
		spectrum = newSpectrum;
		sampleInfo = new SampleInfo(file.toFile());
		source = file;
		modified = false;
		// Undo steps of the previous spectrum do not apply to the new one.
		history.clear();
		// A path with no parent leaves the last-used folder unchanged.
		if (file.toAbsolutePath().getParent() != null)
			Config.put(DefaultSettings.LAST_USED_DOCDIR, file.toAbsolutePath().getParent().toString());
		fire(Document.Property.SPECTRUM);
		updateActions();
		updateTitle();
		showStatus(Strings2.format(Messages.processorOpenedStatus$, file.getFileName()));
	}

	// An operation phasing the spectrum: zero order only (AutoPhase), or zero and first order (Autophaser); a spectrum
	// too small to phase is left as it is, the operation then empty, and the user told
	private Action autoPhase(boolean zeroOrder)
	{
		return new Action(zeroOrder ? Messages.processorZeroPhaseActionName$ : Messages.processorAutoPhaseActionName$)
		{
			private boolean unphased;

			@Override
			public boolean isEmpty()
			{
				// Set by apply, so this is meaningful only after apply has run.
				return unphased;
			}

			@Override
			public void apply(Spectrum target)
			{
				Phase phase = zeroOrder ? AutoPhase.autoPhase(target, true) : Autophaser.autophase(target, false, false);
				// A null phase means the spectrum is too small to phase; it is then left
				// unchanged.
				unphased = phase == null;
				if (unphased)
				{
					Dialogs.show(window, Strings2.format(Messages.processorTooSmallToPhaseText$, target.size()), toString(), Dialogs.INFO, true);
					return;
				}
				int size = target.size();
				double[] reals = new double[size];
				double[] imags = new double[size];
				double[] phased = new double[size];
				// The spectrum is turned back into its FID's real and imaginary parts, which are
				// phased; the result keeps the spectrum's size.
				FidUtils.fillFromFid(FidUtils.fidFromSpectrum(target.getData()), true, reals, imags);
				FidUtils.applyPhaseCorrection(phase, reals, imags, phased);
				target.setData(phased);
				target.update(true, false);
			}
		};
	}

	private void showPhPanel()
	{
		PhPanel panel = new PhPanel(this);
		showTool(Messages.processorPhActionName$, panel, panel::dispose);
	}

	private void showPreferences()
	{
		new PreferencesView(window).showAndWait();
		chart.requestLayout();
	}

	/**
	 * Shows a tool in the tool area beside the chart, closing the one shown before.
	 *
	 * @param title the tool's title
	 * @param content the tool's pane
	 * @param onClose run when the tool closes
	 */
	public void showTool(String title, Node content, Runnable onClose)
	{
		// One tool at a time: the previous tool's close action runs before this one is shown.
		closeTool();
		Label heading = new Label(title);
		heading.setStyle("-fx-font-weight: bold");
		Region gap = new Region();
		HBox.setHgrow(gap, Priority.ALWAYS);
		Button close = new Button(Messages.processorCloseToolText$);
		close.setId("closeTool");
		close.setOnAction(event -> closeTool());
		toolArea.setTop(new HBox(6, heading, gap, close));
		toolArea.setCenter(content);
		toolClosing = onClose;
		// Index 0 puts the tool left of the chart.
		center.getItems().add(0, toolArea);
		// as wide as the tool's labels need (its minimum, which holds the divider); the chart keeps the rest
		toolArea.applyCss();
		toolArea.setMinWidth(toolArea.prefWidth(-1));
		center.setDividerPositions(0);
	}

	private void closeTool()
	{
		if (toolClosing != null)
		{
			// Cleared after running so a later close does not run it again.
			toolClosing.run();
			toolClosing = null;
		}
		toolArea.setCenter(null);
		// Removing an absent item does nothing, so closing with no tool shown is harmless.
		center.getItems().remove(toolArea);
	}

	/** Runs a task of this window on its task thread; what it changes can be undone. */
	@Override
	public void execute(BackgroundTask task)
	{
		tasks.execute(() ->
		{
			// Graphics tasks are handed to the graphics thread; the others run on the task thread
			// itself.
			if (task.isGraphicsTask())
				Checks.run(task);
			else
				task.run();
			// A cancelled task is neither recorded for undo nor shown as a change.
			if (!task.isCancelled())
				Checks.run(() -> executed(task));
		});
	}

	// Keeps the undo task of a task that ran and shows what it changed
	private void executed(Task task)
	{
		// A task the history does not record fires no change and leaves the actions and title as
		// they were.
		if (!history.record(task))
			return;
		fire(Document.Property.SPECTRUM);
		updateActions();
		updateTitle();
	}

	// Runs the last task of a history
	private void step(boolean undo)
	{
		Task task = history.take(undo);
		// Nothing left to undo or redo.
		if (task == null)
			return;
		// Actions update before the task runs, so undo and redo reflect the step that was taken at
		// once.
		updateActions();
		// Tasks reach the history only through execute, so each one is a BackgroundTask.
		execute((BackgroundTask) task);
	}

	private void updateActions()
	{
		history.show(undoAction, redoAction);
		for (AppAction action : Arrays.asList(broadeningAction, phAction, autoPhaseAction, zeroPhaseAction))
			action.setEnabled(spectrum != null);
	}

	private void updateTitle()
	{
		// " *" marks unsaved changes; with no file, the bare application title is shown.
		window.setTitle(AppType.PROCESSOR.getTitle() + (source == null ? "" : " - " + source.getFileName()) + (modified ? " *" : ""));
	}

	/** @param text the message shown in the status line */
	public void showStatus(String text)
	{
		// Callable from any thread; the text is set on the graphics thread.
		Checks.run(() -> status.setText(text));
	}

	/** Closes the window for good. */
	public void dispose()
	{
		closeTool();
		details.dispose();
		chart.dispose();
		// A queued or running task still finishes, but no new ones are accepted.
		tasks.shutdown();
		window.close();
	}

	public SpectrumChart getChart()
	{
		return chart;
	}

	/** @return the window that owns the Processor's dialogs */
	public Window getOwnerWindow()
	{
		return window;
	}

	@Override
	public WindowHolder getWindowHolder()
	{
		return window;
	}

	/** @return the folder file choosers start in: the standard document folder, or the one last used */
	public Path getBaseDirectory()
	{
		return Paths.get(Config.getString(Config.getBoolean(DefaultSettings.USE_STANDARD_DOCDIR)
			? DefaultSettings.STANDARD_DOCDIR : DefaultSettings.LAST_USED_DOCDIR));
	}

	@Override
	public Document getDocument()
	{
		return this;
	}

	public Analysis getProcessorAnalysis()
	{
		return this;
	}

	@Override
	public Spectrum getSpectrum()
	{
		return spectrum;
	}

	@Override
	public void setModified(boolean newModified)
	{
		modified = newModified;
		// May be called from the task thread, so the title update is deferred to the graphics
		// thread.
		Checks.runLater(this::updateTitle);
	}

	@Override
	public SampleInfo getSampleInfo()
	{
		return sampleInfo;
	}

	@Override
	public Peak getPeak()
	{
		return peak;
	}

	@Override
	public void addListener(ModelListener listener, Object... keys)
	{
		listeners.add(listener, keys);
	}

	@Override
	public void removeListener(ModelListener listener)
	{
		listeners.remove(listener);
	}

	// Tells the listeners of the key that it changed; on the graphics thread
	private void fire(Object key)
	{
		listeners.fire(key);
	}
}
