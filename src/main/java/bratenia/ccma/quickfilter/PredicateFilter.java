/*
 * Base for quick-filter row filters over alignment/profile entries: RowFilter keeps the pattern,
 * and subclasses decide matching.
 */
package bratenia.ccma.quickfilter;

import bratenia.ccma.ph.csi.Profile;
import bratenia.ccma.core.cluster.model.key.AlignmentSpec;
import bratenia.ccma.common.ui.filter.RowFilter;

import java.util.Map;

public abstract class PredicateFilter extends RowFilter<Map.Entry<AlignmentSpec, Profile>>
{
	public PredicateFilter(String pattern)
	{
		super(pattern);
	}
	
	@Override
	public abstract boolean matches(Map.Entry<AlignmentSpec, Profile> element);
}
