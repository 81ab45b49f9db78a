package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.TaskFiles;

import java.nio.file.Path;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Merges the main profile of another sample file (.cnx) into the main profile, undoably, as
 * {@link ImportMetaProfileTask} merges a metaprofile file.
 */
public final class ImportMetaProfileFileTask extends ImportMetaProfileTask
{
	public ImportMetaProfileFileTask(BatchContext host)
	{
		// This public constructor asks for the file; the package-level one takes the file
		// directly.
		this(host, null);
	}

	/** @param file the .cnx file to import; null to ask for it */
	ImportMetaProfileFileTask(BatchContext host, Path file)
	{
		super(host, file);
	}

	@Override
	protected Path choose(BatchContext host)
	{
		return TaskFiles.chooseFile(host, ProfilerMessages.importCnxTitle$, false,
			new ExtensionFilter(ProfilerMessages.cnxFilesText$, "*.cnx"));
	}

	@Override
	protected MetaProfile read(Path file)
	{
		SampleFile sample = CnxFiles.read(file);
		// A null sample gives null, which the base task's run refuses as a failed import.
		return sample == null ? null : sample.profile();
	}
}
