/*
 * Row filter type that matches an entry when its cluster key name contains the pattern, ignoring
 * case; a blank pattern yields no filter.
 */
package bratenia.ccma.quickfilter;

import bratenia.ccma.core.Messages;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.common.ui.filter.FilterType;
import bratenia.ccma.common.ui.filter.RowFilter;
import bratenia.ccma.common.ui.filter.TableHelper;
import bratenia.utils.Strings2;

import java.util.Map;

public final class TableNameFilter extends FilterType<Map.Entry<AlignmentSpec, Profile>>
{
	@Override
	public RowFilter<Map.Entry<AlignmentSpec, Profile>> createFilter(TableHelper<Map.Entry<AlignmentSpec, Profile>> table, String pattern)
	{
		if (! Strings2.isBlank(pattern))
		{
			return new TableNameMatcher(pattern);
		}
		return null;
	}
	
	@Override
	public String getName()
	{
		return Messages.cmpTableNameColumnHeaderText$;
	}

	private class TableNameMatcher extends PredicateFilter
	{
		private TableNameMatcher(String pattern)
		{
			super(pattern);
		}
		
		@Override
		public boolean matches(Map.Entry<AlignmentSpec, Profile> element)
		{
			// Only the name is trimmed, not the pattern: name " Alpha2 " with pattern "alp"
			// matches, but pattern " alp" does not, because the trimmed name has no leading space.
			// The key, cluster key and name must all be non-null.
			return Strings2.containsIgnoreCase(element.getKey().getClusterKey().getName().trim(), getPattern());
		}
		
		@Override
		public boolean equals(Object other)
		{
			// Two matchers are equal only when RowFilter's equality holds and both are exactly
			// this class.
			return super.equals(other) && getClass().equals(other.getClass());
		}
		
		@Override
		public int hashCode()
		{
			return super.hashCode() + getClass().getName().hashCode();
		}		
	}
}
