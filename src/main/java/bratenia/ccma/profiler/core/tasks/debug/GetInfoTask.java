/*
 * Builds a plain-text summary of the host's document (source file; point count, frequency and pH
 * when a spectrum is loaded; one line per profile with its active compound count; selection counts
 * and the modified flag), writes it to the log and shows it in an info dialog owned by the host
 * window. The text is built once per run, so the log and the dialog show the same state.
 */
package bratenia.ccma.profiler.core.tasks.debug;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Debugging: shows (and logs) what the document holds: its file, spectrum, profiles and selection.
 */
public final class GetInfoTask extends BackgroundTask
{
	private final BatchContext host;

	public GetInfoTask(BatchContext host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		String info = info(host.getMetadata());
		Log.info(info);
		Dialogs.show(host.getWindow(), info, ProfilerMessages.infoTitle$, Dialogs.INFO, true);
	}

	/** @return the description of the document */
	static String info(Metadata metadata)
	{
		StringBuilder text = new StringBuilder("File: ").append(metadata.getSource());
		Spectrum spectrum = metadata.getSpectrum();
		// Without a loaded spectrum the spectrum line is left out, but the file line is still
		// written, reading "File: null" when the document has no source.
		if (spectrum != null)
			text.append("\nSpectrum: ").append(spectrum.size()).append(" points, ").append(spectrum.getFrequency())
				.append(" MHz, pH ").append(spectrum.getPh().getValue());
		for (MetaProfile profile : metadata.getProfiles())
			text.append("\nProfile: ").append(profile).append(", ").append(profile.activeCount()).append(" compounds");
		text.append("\nSelected: ").append(metadata.getSelectedKeys().size()).append(" compounds, ")
			.append(metadata.getSelectedClusterSpecs().size()).append(" clusters; modified: ").append(metadata.isModified());
		return text.toString();
	}
}
