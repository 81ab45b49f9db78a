package bratenia.ccma.core.model.library;

import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.spec.ChannelRule;
import bratenia.ccma.spec.CompoundListener;
import bratenia.ccma.spec.CompoundRegistry;

/**
 * A library observer told which reference set changed when a compound is added to the library.
 */
public abstract class CompoundChangeListener extends CompoundListener
{
	@Override
	public void compoundAdded(ChannelRule rule, String structure, boolean notify)
	{
		if (!notify)
			onCompoundChanged(CompoundRegistry.current().find(rule.getIndex()), structure);
	}

	/**
	 * @param cset the reference set that changed
	 * @param fname the name of the compound added
	 */
	public abstract void onCompoundChanged(CompoundSet cset, String fname);
}
