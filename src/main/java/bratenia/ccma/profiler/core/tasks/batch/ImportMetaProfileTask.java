package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.b.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.TaskFiles;
import bratenia.ccma.profiler.core.tasks.fit.ProfileEdit;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Merges a metaprofile file into the main profile, undoably: the file's concentrations, cluster transforms,
 * annotations, transform windows and concentration bounds replace those of the same compounds and clusters;
 * the rest of the profile stays. A file that holds no metaprofile is refused.
 */
public class ImportMetaProfileTask extends ProfileEdit
{
	private final BatchContext host;
	private final Path preset;
	private final AtomicReference<MetaProfile> imported;

	protected ImportMetaProfileTask(BatchContext host, Path file)
	{
		// The shared reference lets the edit lambda, created before this object exists, see the
		// profile that run reads later.
		this(host, file, new AtomicReference<>());
	}

	private ImportMetaProfileTask(BatchContext host, Path file, AtomicReference<MetaProfile> imported)
	{
		super(host, ActionStrings.importMetaProfileActionName$.replace("...", ""),
			(spectrum, profile) -> merge(profile, imported.get()));
		this.host = host;
		this.preset = file;
		this.imported = imported;
	}

	/**
	 * @param file the file to import; null to ask for it
	 * @return the import
	 */
	public static ImportMetaProfileTask create(BatchContext host, Path file)
	{
		return new ImportMetaProfileTask(host, file);
	}

	@Override
	public void run()
	{
		// A preset file skips the chooser.
		Path file = preset != null ? preset : choose(host);
		if (file == null)
		{
			setCancelled(true);
			return;
		}
		MetaProfile read = read(file);
		// A profile with no active compounds and an empty snapshot counts as holding no
		// metaprofile.
		if (read == null || (read.activeCount() == 0 && read.snapshot().isEmpty()))
		{
			setCancelled(true);
			throw new IllegalStateException(ProfilerMessages.printf(ProfilerMessages.importFailedText$, file));
		}
		// Must be set before super.run, which applies the edit that reads it.
		imported.set(read);
		super.run();
	}

	/** @return the file chosen to import, or null */
	protected Path choose(BatchContext host)
	{
		return TaskFiles.chooseFile(host, ProfilerMessages.importMetaProfileFileChooserTitle$, false,
			FileChooser.META_PROFILE_FILTER);
	}

	/** @return the profile the file holds, or null */
	protected MetaProfile read(Path file)
	{
		return new MetaProfileLoader().load(file);
	}

	/**
	 * Each setter replaces the entry for the same compound or cluster; entries that the import
	 * lacks are kept.
	 */
	private static void merge(MetaProfile profile, MetaProfile imported)
	{
		imported.forEachState(profile::setState);
		imported.forEachReading(profile::setShift);
		imported.getAllAnnotations().forEach(profile::setAnnotations);
		profile.putAll(imported.snapshot());
		imported.getAllScores().forEach(profile::setScore);
	}
}
