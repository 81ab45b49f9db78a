package bratenia.ccma.compoundset;

import bratenia.ccma.core.data.sets.CompoundSet;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

/**
 * A cell of the compound sets list: the set's icon, name and number of compounds.
 */
final class CompoundSetCell extends ListCell<CompoundSet>
{
	CompoundSetCell(AutoSelectMenu menu)
	{
		// All cells share the one menu the view creates; each cell is attached to it once, when
		// the cell is made.
		menu.install(this);
	}

	@Override
	protected void updateItem(CompoundSet set, boolean empty)
	{
		// Super must run first so the cell's item and empty state are current before the text is
		// set.
		super.updateItem(set, empty);
		// Cells are reused, so an empty cell must drop the text and icon of the set it showed
		// before.
		if (empty || set == null)
		{
			setText(null);
			setGraphic(null);
		}
		else
		{
			setText(set.getName() + " (" + set.getMembers().size() + ")");
			// The icon is picked for the selection state at the time of this update.
			setGraphic(new ImageView(set.getIcon(isSelected())));
		}
	}
}
