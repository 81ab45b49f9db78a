package bratenia.ccma.profiler.core.tasks;

import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.utils.checks.Checks;

import bratenia.ccma.core.ui.export.ReportFormat;
import bratenia.utils.table.TableWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * The file and folder choosers of the Profiler's tasks, shown on the graphics thread from any thread, starting
 * in the folder of the document.
 */
public final class TaskFiles
{
	private TaskFiles()
	{
	}

	/**
	 * @param save true to choose a file to write (the first extension of the chosen filter is added to a name
	 *        without one), false to choose one to read
	 * @return the file chosen, or null
	 */
	public static Path chooseFile(BatchContext host, String title, boolean save, ExtensionFilter... filters)
	{
		// One-element arrays carry results out of the lambda, which can capture only effectively
		// final locals.
		File[] chosen = new File[1];
		ExtensionFilter[] used = new ExtensionFilter[1];
		// The reads below depend on this call returning only after the dialog has closed.
		Checks.run(() ->
		{
			FileChooser chooser = new FileChooser();
			chooser.setTitle(title);
			chooser.getExtensionFilters().addAll(filters);
			File folder = folder(host);
			if (folder != null)
				chooser.setInitialDirectory(folder);
			chosen[0] = save ? chooser.showSaveDialog(host.getWindow()) : chooser.showOpenDialog(host.getWindow());
			used[0] = chooser.getSelectedExtensionFilter();
		});
		if (chosen[0] == null)
			return null;
		Path path = chosen[0].toPath();
		// Only a save adds an extension, and only to a name with no dot. For example, "data" with
		// the "*.csv" filter becomes "data.csv", while "data.v2" is kept as it is.
		if (save && used[0] != null && !path.getFileName().toString().contains("."))
			path = path.resolveSibling(path.getFileName() + used[0].getExtensions().get(0).replace("*", ""));
		return path;
	}

	/** @return the folder chosen, or null */
	public static Path chooseFolder(BatchContext host, String title)
	{
		File[] chosen = new File[1];
		Checks.run(() ->
		{
			DirectoryChooser chooser = new DirectoryChooser();
			chooser.setTitle(title);
			// A null folder leaves the chooser at its default starting folder.
			chooser.setInitialDirectory(folder(host));
			chosen[0] = chooser.showDialog(host.getWindow());
		});
		return chosen[0] == null ? null : chosen[0].toPath();
	}

	private static File folder(BatchContext host)
	{
		File folder = host.getWorkingDirectory().toFile();
		// A working directory that no longer exists, or that is a file, gives null, so the
		// choosers open at their defaults.
		return folder.isDirectory() ? folder : null;
	}

	/** @return the CSV or TSV file chosen to export a table to, or null */
	public static Path chooseTable(BatchContext host, String title)
	{
		return chooseFile(host, title, true, ReportFormat.CSV.getFilter(), ReportFormat.TSV.getFilter());
	}

	/**
	 * Writes rows of cells to a file, comma-separated for a .csv file, tab-separated otherwise.
	 *
	 * @throws IOException if the file cannot be written
	 */
	public static void writeTable(Path path, List<List<String>> rows) throws IOException
	{
		// ReportFormat.of picks the separator from the path's extension.
		try (TableWriter writer = TableWriter.open(Files.newOutputStream(path), ReportFormat.of(path), false))
		{
			for (List<String> row : rows)
			{
				for (String cell : row)
					writer.write(cell);
				writer.endRow();
			}
		}
	}
}
