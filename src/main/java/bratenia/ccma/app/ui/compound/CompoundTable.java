package bratenia.ccma.app.ui.compound;

import bratenia.ccma.spec.ChannelRule;

import javafx.collections.ObservableList;

/**
 * A table whose rows are library compounds.
 */
public interface CompoundTable
{
	/**
	 * The rows as ChannelRule items, observable through JavaFX list listeners.
	 */
	ObservableList<ChannelRule> getItems();
}
