package bratenia.ccma.profiler.core.tasks.file;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.desktop.dialogs.SpectrumOpenDialog;
import bratenia.ccma.core.data.spectrum.Spectrum;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.nmr.fid.conversion.source.AbstractSpectrum;
import bratenia.ccma.nmr.fidimport.JsonNmrFidSource;
import bratenia.ccma.nmr.jason.reader.JasonSpectrumReader;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;
import bratenia.utils.logging.Log;
import bratenia.utils.tasks.BackgroundTask;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Opens a spectrum in the Profiler in place of the current document (asking first to save a changed one): a
 * .cnx document with its profiles, or a JASON spectrum (.jjj, .jjh5) with an empty profile. The compound
 * table starts without region filters.
 */
public final class OpenSpectrumTask extends BackgroundTask
{
	private final BatchContext host;
	private final SpectrumOpenDialog dialog;
	private final Path file;

	/** Opens the file the user chooses in the dialog. */
	public OpenSpectrumTask(BatchContext host, SpectrumOpenDialog dialog)
	{
		this(host, dialog, null);
	}

	/** Opens the given file. */
	public OpenSpectrumTask(BatchContext host, Path file)
	{
		this(host, null, file);
	}

	private OpenSpectrumTask(BatchContext host, SpectrumOpenDialog dialog, Path file)
	{
		super(false, false);
		this.host = host;
		this.dialog = dialog;
		this.file = file;
	}

	@Override
	public void run()
	{
		super.run();
		Path path = dialog == null ? file : dialog.choose(host.getWindow());
		// The save question comes only after a file is chosen, so cancelling the choice changes
		// nothing.
		if (path == null || !CloseSpectrumTask.askToSave(host))
		{
			setCancelled(true);
			return;
		}
		// If reading fails, the current document stays open, even if it was just saved.
		SampleFile sample = read(path);
		if (sample == null)
		{
			setCancelled(true);
			Dialogs.show(host.getWindow(), ProfilerMessages.printf(ProfilerMessages.openFailedText$, path),
				ProfilerMessages.openSpectrumTitle$, Dialogs.ERROR, true);
			return;
		}
		// Only a .cnx file is kept as the document's path; JASON imports get none.
		boolean cnx = path.toString().toLowerCase().endsWith(".cnx");
		Checks.run(() ->
		{
			// Filters, content and history change together, so undo never reaches the previous
			// document.
			host.regionFilters().clear();
			host.getMetadata().setContent(sample.info(), sample.spectrumData(), sample.profiles(), cnx ? path : null);
			host.getActions().clearHistory();
		});
	}

	/**
	 * @param path a .cnx document or a JASON spectrum
	 * @return its contents, or {@code null} if it cannot be read
	 */
	static SampleFile read(Path path)
	{
		// The name is lower-cased so that extensions match regardless of case.
		String name = path.toString().toLowerCase();
		if (name.endsWith(".cnx"))
		{
			return CnxFiles.read(path);
		}
		// Any other extension leaves the source null, which is reported as a failed open.
		AbstractSpectrum source = name.endsWith(".jjh5") ? JasonSpectrumReader.open(path)
			: name.endsWith(".jjj") ? JsonNmrFidSource.open(path) : null;
		try
		{
			// A conversion that yields no spectrum counts as unreadable.
			Spectrum spectrum = source == null ? null : source.toSpectrum();
			// A JASON spectrum starts with a new, empty profile.
			return spectrum == null ? null : new SampleFile(new SampleInfo(path.toFile()), spectrum, new MetaProfile());
		}
		catch (IOException | RuntimeException e)
		{
			// The error is only logged here; the caller shows the failure to the user.
			Log.warn("cannot read " + path + ": " + e);
			return null;
		}
	}
}
