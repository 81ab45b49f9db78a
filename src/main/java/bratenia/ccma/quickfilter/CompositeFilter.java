/*
 * Combines several row filter types into one whose rows match when any member matches. Members are
 * copied into a hash set at construction. For a non-blank pattern, createFilter builds an inner
 * matcher that asks each member for its own predicate, using the same table and pattern, and keeps
 * the non-null ones. Equality and hash code rest on the member set, so two composites over the
 * same members are equal.
 */
package bratenia.ccma.quickfilter;

import bratenia.ccma.core.Messages;
import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.common.ui.filter.FilterType;
import bratenia.ccma.common.ui.filter.RowFilter;
import bratenia.ccma.common.ui.filter.TableHelper;
import bratenia.utils.Strings2;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CompositeFilter extends FilterType<Map.Entry<AlignmentSpec, Profile>>
{
	private final HashSet<FilterType<Map.Entry<AlignmentSpec, Profile>>> matchers = Sets.newHashSet();
	
	/**
	 * Null or empty collections throw IllegalArgumentException; duplicate members collapse in the
	 * set.
	 */
	public CompositeFilter(Collection<FilterType<Map.Entry<AlignmentSpec, Profile>>> matchers)
	{
		if (matchers == null || matchers.isEmpty())
		{
			throw new IllegalArgumentException("received illegal/null param");
		}
		this.matchers.addAll(matchers);
	}
	
	@Override
	public RowFilter<Map.Entry<AlignmentSpec, Profile>> createFilter(TableHelper<Map.Entry<AlignmentSpec, Profile>> table, String pattern)
	{
		// A blank pattern, as judged by Strings2.isBlank, yields null rather than a matcher, the
		// same as TableNameFilter.
		if (! Strings2.isBlank(pattern))
		{
			return new CompositeMatcher(table, pattern);
		}
		return null;
	}
	
	@Override
	public String getName()
	{
		return Messages.quickFilterAllQFTypeName$;
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean result = false;
		if (other instanceof CompositeFilter)
		{
			result = matchers.equals(((CompositeFilter)other).matchers);
		}
		return result;
	}
	
	@Override
	public int hashCode()
	{
		// Adds the class name's hash to the set's hash; this stays consistent with equals, which
		// also needs a CompositeFilter with equal member sets.
		return getClass().getName().hashCode() + matchers.hashCode();
	}
	
	private class CompositeMatcher extends PredicateFilter
	{		
		private final Set<PredicateFilter> matchers = Sets.newHashSet();
		private CompositeMatcher(TableHelper<Map.Entry<AlignmentSpec, Profile>> table, String pattern)
		{
			super(pattern);
			
			for (FilterType<Map.Entry<AlignmentSpec, Profile>> matcher : CompositeFilter.this.matchers)
			{
				// Each member must return a PredicateFilter or null here, or the cast throws
				// ClassCastException.
				PredicateFilter predicate = (PredicateFilter)matcher.createFilter(table, pattern);
				if (predicate != null)
				{
					this.matchers.add(predicate);
				}
			}
		}
		
		@Override
		public boolean matches(Map.Entry<AlignmentSpec, Profile> element)
		{			
			// Logical OR in set iteration order, stopping at the first hit; with no member
			// predicates every row fails.
			for (PredicateFilter m : matchers)
			{
				if (m.matches(element))
				{
					return true;
				}
			}
			return false;
		}
		
		@Override
		public boolean equals(Object other)
		{
			boolean result = false;
			if (other instanceof CompositeMatcher)
			{
				result = this.matchers.equals(((CompositeMatcher)other).matchers);
			}
			return result;
		}
		
		@Override
		public int hashCode()
		{
			return super.hashCode() + matchers.hashCode();
		}
	}
}
