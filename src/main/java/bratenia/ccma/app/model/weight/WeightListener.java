package bratenia.ccma.app.model.weight;

import bratenia.ccma.core.data.compound.CompoundRecord;

import java.util.Set;

/**
 * Told when compound records (molecular weight and formula) become known, change or go.
 */
@FunctionalInterface
public interface WeightListener
{
	/**
	 * The records come grouped by kind of change: added, updated and removed.
	 */
	void recordsChanged(Set<CompoundRecord> added, Set<CompoundRecord> updated, Set<CompoundRecord> removed);
}
