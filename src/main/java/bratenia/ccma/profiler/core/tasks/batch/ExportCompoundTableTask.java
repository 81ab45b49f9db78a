/*
 * Asks for a CSV or TSV target through TaskFiles.chooseTable, copies the table's visible columns
 * into rows of strings with a header row first, and hands them to TaskFiles.writeTable. A
 * cancelled chooser just returns. A write failure is rethrown unchecked, with the path in its
 * message, since run cannot throw IOException.
 */
package bratenia.ccma.profiler.core.tasks.batch;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.actions.ActionStrings;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.TaskFiles;
import bratenia.ccma.profiler.table.ProfilerCompoundTable;
import bratenia.ccma.spec.ChannelRule;
import bratenia.utils.checks.Checks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;

/**
 * Exports the compound table as shown (its visible columns and its rows) to a CSV or TSV file.
 */
public final class ExportCompoundTableTask implements Runnable
{
	private final BatchContext host;

	public ExportCompoundTableTask(BatchContext host)
	{
		this.host = host;
	}

	@Override
	public void run()
	{
		// The action's name, with its "..." removed, serves as the chooser title.
		Path path = TaskFiles.chooseTable(host, ActionStrings.exportCompoundTableActionName$.replace("...", ""));
		if (path == null)
			return;
		try
		{
			write(path);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(ProfilerMessages.printf(ProfilerMessages.exportFailedText$, path), e);
		}
	}

	/**
	 * Writes the table to the file.
	 *
	 * @throws IOException if the file cannot be written
	 */
	void write(Path path) throws IOException
	{
		List<List<String>> rows = new ArrayList<>();
		// Every read of the table happens inside Checks.run and only the finished list leaves it;
		// the file itself is written afterwards, outside.
		Checks.run(() ->
		{
			ProfilerCompoundTable table = host.getTable();
			List<TableColumn<ChannelRule, ?>> columns = new ArrayList<>();
			List<String> header = new ArrayList<>();
			for (TableColumn<ChannelRule, ?> column : table.getColumns())
			{
				// Hidden columns are left out of both the header and the cells, so each row has as
				// many cells as the header.
				if (column.isVisible())
				{
					columns.add(column);
					header.add(column.getText());
				}
			}
			rows.add(header);
			for (int row = 0; row < table.getItems().size(); row++)
			{
				List<String> cells = new ArrayList<>();
				for (TableColumn<ChannelRule, ?> column : columns)
				{
					Object value = column.getCellData(row);
					// Null cell data becomes an empty string, keeping the columns aligned.
					cells.add(value == null ? "" : value.toString());
				}
				rows.add(cells);
			}
		});
		TaskFiles.writeTable(path, rows);
	}
}
