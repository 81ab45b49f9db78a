package bratenia.ccma.profiler.core.tasks.fit;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.ph.csi.ChemicalShift;
import bratenia.ccma.ph.csi.PHValue;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.range.Range;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.tasks.Task;

import java.util.function.BiConsumer;

/**
 * One undoable edit of the main profile (and the spectrum's pH) of a Profiler window: the edit runs on the
 * task thread, and its undo puts back the profile and pH as they were before it; undoing the undo redoes it.
 * While transform windows are enforced ({@link Metadata#isTransformWindowsEnforced()}), the cluster shifts the edit sets are
 * kept inside their clusters' transform windows.
 */
public class ProfileEdit extends BackgroundTask
{
    private final BatchContext host;
    private final String name;
    private final BiConsumer<Spectrum, MetaProfile> edit;
    private MetaProfile before;
    private PHValue phBefore;
    /**
     * This is true only for undo tasks. Their edit puts back a saved state, so the window clamping
     * is skipped to restore it exactly.
     */
    private boolean restore;

    /**
     * @param host the window
     * @param name the edit's name in the Edit menu
     * @param edit changes the main profile (and spectrum) given; throws IllegalStateException when it cannot
     */
    public ProfileEdit(BatchContext host, String name, BiConsumer<Spectrum, MetaProfile> edit)
    {
        super(false, true);
        this.host = host;
        this.name = name;
        this.edit = edit;
        setUndoMenuName(ProfilerMessages.undoActionName$ + " " + name);
        setRedoMenuName(ProfilerMessages.redoActionName$ + " " + name);
    }

    @Override
    public void run()
    {
        Metadata metadata = host.getMetadata();
        Spectrum spectrum = metadata.getSpectrum();
        MetaProfile profile = metadata.getMetaProfile();
        // The task is marked cancelled before the throw, as for any failure of the edit below.
        if (spectrum == null || profile == null)
        {
            setCancelled(true);
            throw new IllegalStateException("no spectrum is open");
        }
        // The copy is taken before the edit, so an undo restores the state this run started from.
        // Each run, redo included, takes a new copy.
        before = new MetaProfile(profile);
        phBefore = spectrum.getPh();
        // The lock is released in finally, so an edit that throws does not leave the metadata
        // locked.
        metadata.lock(name);
        try
        {
            edit.accept(spectrum, profile);
            // Only shifts the edit changed are clamped. Unchanged shifts outside their window stay
            // put, as do clusters of compounds not in the library and indices past the cluster
            // count. For example, with a window of [-0.02, 0.03] a shift of 0.05 becomes 0.03,
            // keeping its automatic and locked flags.
            if (metadata.isTransformWindowsEnforced() && !restore)
                profile.snapshotReadings().forEach((spec, shift) ->
                {
                    AlignmentSettings settings = metadata.getLookup().getSettings(spec.getClusterKey());
                    int c = spec.getIndex();
                    if (settings != null && c < settings.getClusterCount() && !shift.equals(before.getShift(spec)))
                        profile.setShift(spec, ChemicalShift.create(new Range(settings.getLowerTransformBound(c),
                            settings.getUpperTransformBound(c)).clamp(shift.getValue()), shift.isAutomatic(), shift.isLocked()));
                });
        }
        catch (RuntimeException e)
        {
            setCancelled(true);
            throw e;
        }
        finally
        {
            metadata.unlock(name);
        }
        // Listeners are told only after a successful edit; a thrown exception skips this.
        metadata.fire(Metadata.Key.PROFILE);
    }

    @Override
    public Task createUndoTask()
    {
        // Locals pin this run's saved state into the undo's lambda.
        MetaProfile profile = before;
        PHValue ph = phBefore;
        // The undo is itself a ProfileEdit, so its own "before" is the edited state, and undoing
        // it redoes the edit.
        ProfileEdit undo = new ProfileEdit(host, name, (spectrum, main) ->
        {
            spectrum.setPh(ph);
            main.copyFrom(profile);
        });
        undo.restore = true;
        return undo;
    }
}
