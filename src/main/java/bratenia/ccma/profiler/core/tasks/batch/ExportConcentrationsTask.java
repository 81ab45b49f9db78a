package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.ph.csi.Classification;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.TaskFiles;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.tasks.BackgroundTask;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports the concentrations (mmol/L) of the profiled compounds to a CSV or TSV file: plain, one row per
 * compound (name, compound id, concentration), or for DiscoverM, one row for the sample with one column per
 * compound.
 */
public final class ExportConcentrationsTask extends BackgroundTask
{
	private final BatchContext host;
	private final boolean discoverM;

	/** @param discoverM true for the DiscoverM layout */
	public ExportConcentrationsTask(BatchContext host, boolean discoverM)
	{
		super(false, false);
		this.host = host;
		this.discoverM = discoverM;
	}

	@Override
	public void run()
	{
		super.run();
		// The action's name without its ellipsis serves as the chooser title.
		Path path = TaskFiles.chooseTable(host, (discoverM ? ActionStrings.exportDMActionName$
			: ActionStrings.exportDataActionName$).replace("...", ""));
		if (path == null)
		{
			setCancelled(true);
			return;
		}
		try
		{
			write(path);
		}
		catch (IOException e)
		{
			setCancelled(true);
			throw new IllegalStateException(ProfilerMessages.printf(ProfilerMessages.exportFailedText$, path), e);
		}
	}

	/**
	 * Writes the concentrations to the file.
	 *
	 * @throws IOException if the file cannot be written
	 */
	void write(Path path) throws IOException
	{
		Metadata metadata = host.getMetadata();
		MetaProfile profile = metadata.getMetaProfile();
		List<String> names = new ArrayList<>();
		List<String> values = new ArrayList<>();
		List<List<String>> rows = new ArrayList<>();
		rows.add(List.of("Compound", "Compound ID", "Concentration (mmol/L)"));
		// With no profile, only the header is written, or for DiscoverM only the Sample column.
		for (ClusterKey key : profile == null ? List.<ClusterKey>of() : profile.activeKeys())
		{
			Classification state = profile.getState(key);
			// An unknown state is written as an empty cell rather than a number.
			String value = state.isUnknown() ? "" : Double.toString(state.getValue());
			names.add(key.getName());
			values.add(value);
			var library = metadata.getLookup().getSettings(key);
			// A compound that is missing from the library gets an empty id.
			rows.add(List.of(key.getName(), library == null ? "" : Long.toString(library.getCcid()), value));
		}
		// The DiscoverM layout drops the per-compound rows and writes two rows, the names and then
		// the values, each led by the sample column.
		if (discoverM)
		{
			Path source = metadata.getSource();
			names.add(0, "Sample");
			// The sample name is the file name without its last extension, so "urine_01.cnx" gives
			// "urine_01". An unsaved document gets an empty name.
			values.add(0, source == null ? "" : source.getFileName().toString().replaceFirst("\\.[^.]*$", ""));
			rows = List.of(names, values);
		}
		TaskFiles.writeTable(path, rows);
	}
}
