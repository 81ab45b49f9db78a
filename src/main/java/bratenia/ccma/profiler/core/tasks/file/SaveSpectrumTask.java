package bratenia.ccma.profiler.core.tasks.file;

import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.SampleFile;
import bratenia.ccma.core.io.cnx.SampleInfo;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.checks.Checks;
import bratenia.utils.tasks.BackgroundTask;

import java.io.File;
import java.nio.file.Path;

import javafx.stage.FileChooser;

/**
 * Saves the Profiler's document as a .cnx file: to its file, or to one the user chooses for Save As or for
 * a document not yet saved as .cnx.
 */
public final class SaveSpectrumTask extends BackgroundTask
{
	private final BatchContext host;
	private final boolean saveAs;

	public SaveSpectrumTask(BatchContext host, boolean saveAs)
	{
		super(false, false);
		this.host = host;
		this.saveAs = saveAs;
	}

	@Override
	public void run()
	{
		super.run();
		// The task counts as cancelled when the user cancels the dialog and also when the write
		// fails.
		setCancelled(!save());
	}

	/** @return true if the document was saved */
	boolean save()
	{
		Metadata metadata = host.getMetadata();
		// Save As always asks for a file; a plain Save asks only when the document has no source
		// file yet.
		Path path = saveAs ? null : metadata.getSource();
		if (path == null)
		{
			// A one-element array carries the chosen file out of the lambda, because a captured
			// local must be effectively final.
			File[] chosen = new File[1];
			Checks.run(() ->
			{
				FileChooser chooser = new FileChooser();
				chooser.setTitle(ProfilerMessages.saveSpectrumTitle$);
				chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(ProfilerMessages.cnxFilesText$, "*.cnx"));
				chosen[0] = chooser.showSaveDialog(host.getWindow());
			});
			// A null file means the user closed the dialog without choosing one, so nothing is
			// written and run() marks the task cancelled.
			if (chosen[0] == null)
			{
				return false;
			}
			path = chosen[0].toPath();
			// The extension check ignores case, so "Data.CNX" is kept as it is while "data"
			// becomes "data.cnx".
			if (!path.toString().toLowerCase().endsWith(".cnx"))
			{
				path = path.resolveSibling(path.getFileName() + ".cnx");
			}
		}
		return saveTo(path);
	}

	/**
	 * Writes the document to the file; tells the user if that fails.
	 *
	 * @param path the .cnx file
	 * @return true if it was written
	 */
	boolean saveTo(Path path)
	{
		Metadata metadata = host.getMetadata();
		// When the document has no sample info, a new one is made from the target file.
		SampleInfo info = metadata.getSampleInfo() != null ? metadata.getSampleInfo() : new SampleInfo(path.toFile());
		if (!CnxFiles.write(path, new SampleFile(info, metadata.getSpectrum(), metadata.getProfiles())))
		{
			Dialogs.show(host.getWindow(), ProfilerMessages.printf(ProfilerMessages.saveFailedText$, path),
				ProfilerMessages.saveSpectrumTitle$, Dialogs.ERROR, true);
			return false;
		}
		// The source and the modified flag change only after a successful write, so a failed save
		// leaves the document modified and still pointing at its old file.
		Checks.run(() ->
		{
			metadata.setSource(path);
			metadata.setModified(false);
		});
		return true;
	}
}
