package bratenia.ccma.core.ui.controls;

import bratenia.ccma.core.data.sets.CompoundSet;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

/**
 * A drop-down list of compound sets, shown by name.
 */
public class CompoundCombo extends ComboBox<CompoundSet>
{
	/** @return the sets listed ({@link #getItems()}) */
	public ObservableList<CompoundSet> items()
	{
		// The same list as getItems, so changes to it show in the drop-down.
		return getItems();
	}
}
