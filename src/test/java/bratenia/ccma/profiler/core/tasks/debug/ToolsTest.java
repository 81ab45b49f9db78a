/*
 * Runs the Profiler's tool and debug tasks against a host that each test opens in a fresh
 * temporary folder and closes afterwards. Some tasks are run directly and their files or return
 * values are inspected. Others open windows, and the test finds those windows by title through
 * FxWindows and works them by pressing buttons. The write-error test runs its task on a separate
 * thread, because the task opens a dialog that the test thread has to fill in and confirm.
 */
package bratenia.ccma.profiler.core.tasks.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.ModuleManager;
import bratenia.ccma.autofit.dialog.AutofitWriteTask;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.desktop.FxWindows;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerFixture;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.OpenRestraintsEditorTask;
import bratenia.ccma.profiler.core.tasks.SendToProcessorTask;
import bratenia.ccma.profiler.core.tasks.file.OpenSpectrumTask;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

/** The Profiler's tools and debugging actions. */
class ToolsTest
{
	@TempDir
	Path dir;

	private BatchContext host;

	@BeforeEach
	void open() throws Exception
	{
		host = ProfilerFixture.open(dir);
	}

	@AfterEach
	void close() throws Exception
	{
		ProfilerFixture.close(host);
	}

	@Test
	void overwriteTransformFileHoldsWindowsAroundTheTransforms()
	{
		MetaProfile profile = host.getMetadata().getMetaProfile();
		ClusterKey key = profile.activeKeys().first();
		AlignmentSpec spec = new AlignmentSpec(key, 0);
		// Only this cluster gets a nonzero shift, which is why the transform map without the flag
		// has exactly one entry.
		Checks.run(() -> profile.setShift(spec, ChemicalShift.create(0.02)));
		Map<AlignmentSpec, ArrayList<Double>> shifts = OverwriteTransformTask.shifts(host.getMetadata(), false);
		assertEquals(1, shifts.size());
		Path file = dir.resolve("windows.xft");
		// The same margin is passed for both sides, so the written window runs from the shift
		// minus the margin to the shift plus the margin.
		AutofitWriteTask.writeConfig(host, file, shifts, OverwriteTransformTask.MARGIN, OverwriteTransformTask.MARGIN);
		MetaProfile windows = new MetaProfileLoader().load(file);
		// For the 0.02 shift the expected bounds 0.015 and 0.025 lie 0.005 either side of it.
		assertEquals(0.015, windows.getValue(spec).lowerBound().getValue(), 1e-9);
		assertEquals(0.025, windows.getValue(spec).upperBound().getValue(), 1e-9);
		// With the flag set, more than one cluster is returned even though only one has a nonzero
		// shift.
		assertTrue(OverwriteTransformTask.shifts(host.getMetadata(), true).size() > 1);
	}

	@Test
	void clusterLimitsThatCannotBeWrittenAreReported() throws Exception
	{
		ClusterKey key = host.getMetadata().getMetaProfile().activeKeys().first();
		Checks.run(() ->
		{
			// The write task acts on the selection, so both the compound and its first cluster are
			// selected first.
			host.getMetadata().setSelectedKeys(List.of(key));
			host.getMetadata().setSelectedClusterSpecs(List.of(new AlignmentSpec(key, 0)));
		});
		// a file in a "folder" that is a plain file cannot be written
		Path target = Files.writeString(dir.resolve("plain-file"), "").resolve("limits.xft");
		// Started on its own thread because the task opens a dialog that this thread must find and
		// fill in.
		new Thread(new AutofitWriteTask(host)).start();
		// The dialog's title is built from the selected cluster's name and the count 1, matching
		// the single selected cluster.
		String title = Messages.printf(Messages.customCompoundClusterTranformsDialogLabel$,
			host.getMetadata().getSelectedCluster().getName(), 1);
		Stage dialog = FxWindows.await(s -> title.equals(s.getTitle()));
		assertNotNull(dialog);
		Checks.run(() ->
		{
			// Reducing to the last element picks the last text field in the dialog, which is the
			// one that takes the output path.
			TextField field = (TextField) dialog.getScene().getRoot().lookupAll(".text-field").stream()
				.reduce((first, last) -> last).get();
			field.setText(target.toString());
			// Fires the field's action, as pressing Enter would, so the new path is taken before
			// OK is pressed.
			field.fireEvent(new ActionEvent());
		});
		FxWindows.press(dialog, "OK");
		// The failed write must be reported in a window titled "Write Error" rather than passing
		// silently.
		Stage error = FxWindows.await(s -> "Write Error".equals(s.getTitle()));
		assertNotNull(error);
		FxWindows.press(error, null);
	}

	@Test
	void infoDescribesTheDocumentAndTheSumLineIsRegenerated()
	{
		String info = GetInfoTask.info(host.getMetadata());
		// The info text must name the sample file and the number of active compounds; the text is
		// passed as the failure message so a mismatch shows it.
		assertTrue(info.contains("sample.cnx"), info);
		assertTrue(info.contains(host.getMetadata().getMetaProfile().activeCount() + " compounds"), info);
		new RegenerateSumLineTask(host).run();
		new DoThatThingTask(host).run();
		// The two tasks run directly on the host; afterwards the profile must still have active
		// compounds.
		assertFalse(host.getMetadata().getMetaProfile().activeKeys().isEmpty());
	}

	@Test
	void restraintsEditorAndProcessorOpenFromTheProfiler() throws Exception
	{
		// Window count before, so the assertion below can show that at least two new windows
		// appeared.
		int windows = Window.getWindows().size();
		Checks.run(() -> new OpenRestraintsEditorTask().run());
		// Exactly one restraints editor module is registered after the task runs.
		assertEquals(1, ModuleManager.getInstance().getModules(AppType.AUTOFITRESEDITOR).size());
		Checks.run(() -> new SendToProcessorTask(host).run());
		WaitForAsyncUtils.waitForFxEvents();
		// the Profiler's window and the Processor's show the sample
		assertTrue(Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof javafx.stage.Stage
			&& String.valueOf(((javafx.stage.Stage) w).getTitle()).contains("sample.cnx")).count() >= 2);
		assertTrue(Window.getWindows().size() >= windows + 2);
		// a spectrum without a document file is sent under its own name
		Path jason = Files.copy(Path.of("examples/processor/spectrum.jjj"), dir.resolve("spectrum.jjj"));
		new OpenSpectrumTask(host, jason).run();
		Checks.run(() -> new SendToProcessorTask(host).run());
		WaitForAsyncUtils.waitForFxEvents();
		// Exactly one showing window has a title ending in the spectrum's file name.
		assertEquals(1, Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof javafx.stage.Stage
			&& String.valueOf(((javafx.stage.Stage) w).getTitle()).endsWith(" - spectrum.jjj")).count());
	}
}
