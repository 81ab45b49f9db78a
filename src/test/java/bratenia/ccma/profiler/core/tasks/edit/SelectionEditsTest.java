/*
 * Checks the undoable edits a Profiler host applies to its selected compounds. Before each test a
 * fresh host is opened and one compound is selected; its key and the host's live profile are kept
 * in fields. runAndUndo runs an edit, checks its effect, undoes it and compares the profile with a
 * copy taken beforehand, then redoes it by undoing the undo and checks again. Because the redo is
 * left in force, each later step in a test starts from the edited state.
 */
package bratenia.ccma.profiler.core.tasks.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.profiler.ProfilerFixture;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.fit.ClearFitTask;
import bratenia.ccma.profiler.core.tasks.fit.ConcentrationFit;
import bratenia.ccma.profiler.core.tasks.fit.LegacyAutofit;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Profiler's undoable edits of the selected compounds. */
class SelectionEditsTest
{
	@TempDir
	Path dir;

	private BatchContext host;
	private MetaProfile profile;
	private ClusterKey key;

	@BeforeEach
	void open() throws Exception
	{
		host = ProfilerFixture.open(dir);
		profile = host.getMetadata().getMetaProfile();
		// Selects one compound through the fixture and keeps its key for the checks.
		key = ProfilerFixture.select(host, 1).get(0);
	}

	@AfterEach
	void close() throws Exception
	{
		ProfilerFixture.close(host);
	}

	/** Runs the edit, checks it, undoes it and checks the profile is as before, then redoes it. */
	private void runAndUndo(Task edit, Runnable check)
	{
		// Snapshot through the copy constructor, compared by equality after the undo.
		MetaProfile before = new MetaProfile(profile);
		edit.run();
		check.run();
		Task undo = edit.createUndoTask();
		undo.run();
		assertEquals(before, profile);
		// Undoing the undo is the redo; the same check must pass again, so the edit stays applied
		// when runAndUndo returns.
		undo.createUndoTask().run();
		check.run();
	}

	@Test
	void marksAreSetClearedAndUndone()
	{
		runAndUndo(StarEdit.add(host), () -> assertTrue(profile.getAnnotations(key).isStarred()));
		// The first edit must also mark the document as modified.
		assertTrue(host.getMetadata().isModified());
		runAndUndo(StarEdit.clear(host), () -> assertFalse(profile.getAnnotations(key).isStarred()));
		runAndUndo(ConcLockEdit.add(host), () -> assertTrue(profile.getAnnotations(key).isLocked()));
		runAndUndo(PinEdit.add(host), () -> assertTrue(profile.getAnnotations(key).isPinned()));
		// The peak annotation edit is wrapped in a BackgroundTask, and the undo is then taken from
		// that wrapper.
		runAndUndo(new BackgroundTask(host, PeakAnnotationEdit.add(host)),
			() -> assertTrue(profile.getAnnotations(key).isPeakAnnotated()));
		runAndUndo(new ChooseColorTask(host, Color.BLUE), () -> assertEquals(Color.BLUE, profile.getAnnotations(key).getColor()));
		runAndUndo(ColorClearEdit.create(host), () -> assertNull(profile.getAnnotations(key).getColor()));
	}

	@Test
	void concentrationsAreScaledBoundedClearedAndFittedUnlessLocked()
	{
		double conc = profile.getState(key).getValue();
		// After the redo the concentration stays doubled, so the locked value checked further down
		// is 2 × conc.
		runAndUndo(new ConcScaleTask(host, 2.0), () -> assertEquals(2 * conc, profile.getState(key).getValue(), 1e-12));
		// Sets the score to exactly 5.0 and is left in force by the redo.
		runAndUndo(new ConcMaximumTask(host, 5.0), () -> assertEquals(5.0, profile.getScore(key)));
		ConcLockEdit.add(host).run();
		// Two compounds are selected, so the clear and the fits below run over a selection rather
		// than one compound.
		ProfilerFixture.select(host, 2);
		new ClearConcentrationsTask(host).run();
		ConcentrationFit.create(host).run();
		ConcentrationFit.createQuick(host).run();
		LegacyAutofit.create(host).run();
		// All three fits and the clear leave the locked compound at 2 × conc.
		assertEquals(2 * conc, profile.getState(key).getValue(), 1e-12);
		ConcLockEdit.clear(host).run();
		// Once unlocked, clearing sets the concentration to zero, and the undo brings it back.
		runAndUndo(new ClearConcentrationsTask(host), () -> assertTrue(profile.getState(key).isZero()));
	}

	@Test
	void transformsAreLockedClearedAndReset()
	{
		AlignmentSpec spec = new AlignmentSpec(key, 0);
		Checks.run(() -> profile.setShift(spec, ChemicalShift.create(0.01)));
		runAndUndo(new TransformEditTask(host, TransformEditTask.Mode.CHANGE_LOCK_STATUS, true),
			() -> assertTrue(profile.getShift(spec).isLocked()));
		// The shift is still locked from the redo above, so clearing all transforms keeps it at
		// 0.01.
		new TransformEditTask(host, TransformEditTask.Mode.CLEAR_ALL_TRANSFORMS, false).run();
		assertEquals(0.01, profile.getShift(spec).getValue(), 1e-12);
		// Unlocks the shift so that clearing the fit can zero both shift and concentration.
		new TransformEditTask(host, TransformEditTask.Mode.CHANGE_LOCK_STATUS, false).run();
		runAndUndo(ClearFitTask.create(host), () ->
		{
			assertTrue(profile.getShift(spec).isZero());
			assertTrue(profile.getState(key).isZero());
		});
		// A star and a new shift are set so the reset has something visible to remove.
		StarEdit.add(host).run();
		Checks.run(() -> profile.setShift(spec, ChemicalShift.create(0.02)));
		runAndUndo(ResetCompoundTask.create(host), () ->
		{
			assertFalse(profile.getAnnotations(key).isStarred());
			assertTrue(profile.getShift(spec).isZero());
			// Resetting removes the star and the shift but leaves the compound active.
			assertTrue(profile.isActive(key));
		});
	}

	@Test
	void anEditWithNothingSelectedFailsAndChangesNothing()
	{
		// An empty selection: both edits throw IllegalStateException, the star edit is marked
		// cancelled and the profile equals the copy taken before.
		Checks.run(() -> host.getMetadata().setSelectedKeys(List.of()));
		MetaProfile before = new MetaProfile(profile);
		Task edit = StarEdit.add(host);
		assertThrows(IllegalStateException.class, edit::run);
		assertThrows(IllegalStateException.class, () -> new ConcScaleTask(host, 2.0).run());
		assertTrue(edit.isCancelled());
		assertEquals(before, profile);
	}
}
