package bratenia.ccma.common.ui.table;

import bratenia.ccma.app.ui.compound.CompoundTable;
import bratenia.ccma.app.ui.compound.table.CompoundColumn;
import bratenia.ccma.compound.table.column.CompoundColumnBinder;
import bratenia.ccma.spec.ChannelRule;

import java.util.EnumSet;
import java.util.Set;
import java.util.SortedSet;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * A table of library compounds with one column for each {@link CompoundColumn}, of which some are shown.
 */
public class CompoundTableView extends TableView<ChannelRule> implements CompoundTable
{
	private static final Set<CompoundColumn> SHOWN =
		EnumSet.of(CompoundColumn.NAME, CompoundColumn.STATUS, CompoundColumn.CLUSTERS, CompoundColumn.MOL_WEIGHT);

	private final CompoundColumnBinder binder = new CompoundColumnBinder(this);

	public CompoundTableView()
	{
		// Every column type gets a column; only those in SHOWN start visible, and the table menu
		// button lets the user show the others.
		for (CompoundColumn type : CompoundColumn.values())
		{
			TableColumn<ChannelRule, Object> column = new TableColumn<>(type.getTitle());
			column.setUserData(type);
			column.setVisible(SHOWN.contains(type));
			binder.bindColumn(column);
			if (type == CompoundColumn.STATUS)
				column.setCellFactory(c -> new StatusCell());
			getColumns().add(column);
		}
		setTableMenuButtonVisible(true);
	}

	/** Stops following the library; the table is no longer used. */
	public void dispose()
	{
		binder.dispose();
	}

	/** A status cell: the text of the compound's most important status, nothing for a ready compound. */
	private static final class StatusCell extends TableCell<ChannelRule, Object>
	{
		@Override
		protected void updateItem(Object statuses, boolean empty)
		{
			super.updateItem(statuses, empty);
			// The status value must be a sorted set; its last, greatest element is the one shown.
			setText(empty || statuses == null ? null : ((SortedSet<?>) statuses).last().toString());
		}
	}
}
