package bratenia.ccma.common.ui.filter;

import java.util.function.Predicate;

/**
 * A filter built from a quick filter pattern: keeps the table rows that match it.
 *
 * @param <T> type of the table rows
 */
public abstract class RowFilter<T> implements Predicate<T>
{
	private final String pattern;

	public RowFilter(String pattern)
	{
		this.pattern = pattern;
	}

	public String getPattern()
	{
		return pattern;
	}

	/** @return true if the row is kept */
	public abstract boolean matches(T element);

	@Override
	public boolean test(T element)
	{
		return matches(element);
	}

	/**
	 * Filters are equal when their patterns are equal, whatever their subclass. TableHelper relies
	 * on this to tell a new filter from the same one. The pattern must not be null.
	 */
	@Override
	public boolean equals(Object other)
	{
		return other instanceof RowFilter && pattern.equals(((RowFilter<?>) other).pattern);
	}

	@Override
	public int hashCode()
	{
		return pattern.hashCode();
	}
}
