package bratenia.ccma.common.ui.filter;

/**
 * A kind of quick filter (by name, by everything, ...): creates the row filter for a pattern.
 *
 * @param <T> type of the table rows
 */
public abstract class FilterType<T>
{
	/**
	 * @return the filter for the pattern, or null when the pattern filters nothing
	 */
	public abstract RowFilter<T> createFilter(TableHelper<T> table, String pattern);

	/** @return the name shown for this kind of filter */
	public abstract String getName();
}
