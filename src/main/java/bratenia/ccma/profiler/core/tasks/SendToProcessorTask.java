/*
 * Takes the spectrum and a source path from the host's metadata and gives a fresh ProcessorContext
 * a new Spectrum built from it, not the Profiler's own instance.
 */
package bratenia.ccma.profiler.core.tasks;

import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.tasks.BackgroundTask;

import java.nio.file.Path;

/**
 * Opens a copy of the Profiler's spectrum in a new Processor window.
 */
public final class SendToProcessorTask extends BackgroundTask
{
	private final BatchContext host;

	public SendToProcessorTask(BatchContext host)
	{
		super(true, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		Metadata metadata = host.getMetadata();
		Spectrum spectrum = metadata.getSpectrum();
		// With no spectrum the task marks itself cancelled before throwing, so nothing is opened.
		if (spectrum == null)
		{
			setCancelled(true);
			throw new IllegalStateException(ProfilerMessages.nothingSelectedText$);
		}
		// A document with a source path uses it; otherwise the sample info's source file is used,
		// converted from File to Path.
		Path source = metadata.getSource() != null ? metadata.getSource()
			: metadata.getSampleInfo().getSource().toPath();
		new ProcessorContext().openSpectrum(new Spectrum(spectrum), source);
	}
}
