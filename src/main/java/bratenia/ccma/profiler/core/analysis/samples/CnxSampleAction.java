/*
 * Looks up a bundled sample by name under /samples on the class path, copies it into a new
 * temporary folder and hands the copy to an OpenSpectrumTask run through the host. A missing or
 * unreadable sample shows an error dialog instead.
 */
package bratenia.ccma.profiler.core.analysis.samples;

import bratenia.ccma.application.data.samples.SampleArgs;
import bratenia.ccma.common.actions.base.SampleAction;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.file.OpenSpectrumTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Opens a sample Profiler document shipped with the program: copies it to a temporary file and opens that.
 */
public final class CnxSampleAction implements SampleAction
{
	private final BatchContext host;
	private final SampleArgs args;

	public CnxSampleAction(BatchContext host, SampleArgs args)
	{
		this.host = host;
		this.args = args;
	}

	@Override
	public void run()
	{
		// getResourceAsStream returns null rather than throwing when no such sample exists, so the
		// null is turned into an IOException and both kinds of failure reach the one dialog below.
		try (InputStream in = CnxSampleAction.class.getResourceAsStream("/samples/" + args.getSample()))
		{
			if (in == null)
			{
				throw new IOException("no sample " + args.getSample());
			}
			// Each run makes a fresh temporary directory, so the copy keeps the sample's own file
			// name without meeting an earlier copy.
			Path copy = Files.createTempDirectory("sample").resolve(args.getSample());
			Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
			host.execute(new OpenSpectrumTask(host, copy));
		}
		catch (IOException e)
		{
			Dialogs.show(host.getWindow(), ProfilerMessages.sampleMissingText$, ProfilerMessages.openSpectrumTitle$,
				Dialogs.ERROR, true);
		}
	}
}
