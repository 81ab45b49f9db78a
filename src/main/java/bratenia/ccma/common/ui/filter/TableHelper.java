package bratenia.ccma.common.ui.filter;

import bratenia.utils.Equality;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;

/**
 * Quick filter field of a table: turns its text into a {@link RowFilter} of the first filter type
 * and tells its listeners when that filter changes. Typing filters as it goes; Enter commits.
 *
 * @param <T> type of the table rows
 */
public abstract class TableHelper<T> extends TextField
{
	/**
	 * Copy-on-write, so a listener may add or remove listeners while being told.
	 */
	private final List<FilterUpdateListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Kept in a field so dispose can remove this same listener instance.
	 */
	private final ChangeListener<String> textListener = (o, oldText, newText) -> updateFilter(false);
	private RowFilter<T> filter;

	protected TableHelper()
	{
		textProperty().addListener(textListener);
		setOnAction(e -> updateFilter(true));
	}

	/** @return the filter types offered, the one used first */
	protected abstract List<FilterType<T>> getFilterTypes();

	/** @return the current filter, null when nothing is filtered */
	public RowFilter<T> getFilter()
	{
		return filter;
	}

	public void addFilterListener(FilterUpdateListener listener)
	{
		listeners.add(listener);
	}

	public void removeFilterListener(FilterUpdateListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Called after the text was read.
	 *
	 * @param isNewFilter the filter differs from the one before
	 * @param willFilter the user committed (Enter) a filter that filters rows
	 */
	public void onFilterChanged(boolean isNewFilter, boolean willFilter)
	{
		if (isNewFilter)
		{
			listeners.forEach(FilterUpdateListener::filterUpdated);
		}
	}

	public void dispose()
	{
		textProperty().removeListener(textListener);
		setOnAction(null);
		listeners.clear();
	}

	private void updateFilter(boolean commit)
	{
		// Null text counts as empty and spaces are trimmed, so "abc " and "abc" give equal filters
		// and typing the space notifies no one.
		String text = getText() == null ? "" : getText().trim();
		// Only the first filter type makes filters.
		RowFilter<T> newFilter = getFilterTypes().get(0).createFilter(this, text);
		// Compared by pattern, so Enter on unchanged text tells no listener; only onFilterChanged
		// sees the commit.
		boolean isNew = !Equality.equal(newFilter, filter);
		filter = newFilter;
		onFilterChanged(isNew, commit && newFilter != null);
	}
}
