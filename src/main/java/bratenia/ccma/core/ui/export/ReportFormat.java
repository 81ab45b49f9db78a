package bratenia.ccma.core.ui.export;

import bratenia.utils.table.TableWriter;

import java.nio.file.Path;
import java.util.Locale;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * The file formats reports and tables are exported in, known by their file extension.
 */
public enum ReportFormat
{
	CSV("Comma-separated values (*.csv)", ".csv", TableWriter.Format.CSV),
	TSV("Tab-separated values (*.tsv)", ".tsv", TableWriter.Format.TSV);

	private final ExtensionFilter filter;
	private final String extension;
	private final TableWriter.Format tableFormat;

	ReportFormat(String description, String extension, TableWriter.Format tableFormat)
	{
		// The chooser pattern is the extension behind a star: ".csv" gives "*.csv".
		this.filter = new ExtensionFilter(description, "*" + extension);
		this.extension = extension;
		this.tableFormat = tableFormat;
	}

	/** @return true if the file's name ends with this format's extension (case ignored) */
	public boolean matches(Path path)
	{
		// A root path has no file name and matches nothing; the name is lower-cased in the root
		// locale, so "REPORT.CSV" matches ".csv".
		return path != null && path.getFileName() != null
			&& path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension);
	}

	/** @return the file chooser filter of this format */
	public ExtensionFilter getFilter()
	{
		return filter;
	}

	/** @return the format of the file's name: CSV for .csv, otherwise TSV */
	public static TableWriter.Format of(Path path)
	{
		// Everything that is not .csv, including no extension or a null path, is written as TSV.
		return CSV.matches(path) ? CSV.tableFormat : TSV.tableFormat;
	}
}
