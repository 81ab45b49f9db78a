package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.model.alignment.AlignmentSettings;
import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.oddjob.rules.CompoundRuleSetV3;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.ccma.profiler.core.tasks.TaskFiles;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.xml.XmlWriter;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports the profiled compounds of the main profile as a compound pack: a folder holding one oddjob compound
 * (v3) file per compound with the library's model of it, and an {@code index.txt} naming the files, laid out
 * as the compound library is.
 */
public class ExportProfiledPackTask extends BackgroundTask
{
	private final BatchContext host;

	public ExportProfiledPackTask(BatchContext host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		Path folder = TaskFiles.chooseFolder(host, ProfilerMessages.exportTitle$);
		if (folder == null)
		{
			setCancelled(true);
			return;
		}
		try
		{
			write(folder);
			// The status text is set later on the graphics thread.
			Checks.runLater(() -> host.getStatusDisplay().setText(ProfilerMessages.printf(ProfilerMessages.exportedText$, folder)));
		}
		catch (IOException e)
		{
			setCancelled(true);
			throw new IllegalStateException(ProfilerMessages.printf(ProfilerMessages.exportFailedText$, folder), e);
		}
	}

	/**
	 * Writes the pack into the folder.
	 *
	 * @throws IOException if a file cannot be written
	 */
	void write(Path folder) throws IOException
	{
		Metadata metadata = host.getMetadata();
		MetaProfile profile = metadata.getMetaProfile();
		List<String> names = new ArrayList<>();
		// Without a profile, no compound files are written and index.txt is empty.
		for (ClusterKey key : profile == null ? List.<ClusterKey>of() : profile.activeKeys())
		{
			AlignmentSettings library = metadata.getLookup().getSettings(key);
			// Compounds missing from the library are skipped and left out of the index.
			if (library == null)
				continue;
			// A new AlignmentSettings is built from the library entry and bound to the spectrum
			// and profile; the library entry itself is not bound.
			AlignmentSettings bound = new AlignmentSettings(library);
			bound.setSpectrum(metadata.getSpectrum());
			bound.setProfile(profile);
			// Each run of characters other than letters, digits, dot, underscore and hyphen
			// becomes one underscore. The id keeps compounds with the same name apart, so "Citric
			// acid" with id 42 gives "Citric_acid-42.xml".
			String name = bound.getName().replaceAll("[^A-Za-z0-9._-]+", "_") + "-" + bound.getCcid() + ".xml";
			try (Writer out = Files.newBufferedWriter(folder.resolve(name), StandardCharsets.UTF_8))
			{
				XmlWriter xml = new XmlWriter(out);
				xml.startDocument();
				CompoundRuleSetV3.writeCompound(xml, model(bound));
				xml.newLine();
				xml.flush();
			}
			// A name is added only after its file has been written, so the index never lists a
			// file whose write threw.
			names.add(name);
		}
		// Written last, and always written, even when it lists nothing.
		Files.write(folder.resolve("index.txt"), names, StandardCharsets.UTF_8);
	}

	/**
	 * @param bound the library's model of a compound bound to the spectrum and the main profile
	 * @return the model to write: the library's
	 */
	protected AlignmentSettings model(AlignmentSettings bound)
	{
		return bound;
	}
}
