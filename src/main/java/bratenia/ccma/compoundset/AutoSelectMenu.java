package bratenia.ccma.compoundset;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.data.sets.CompoundSet;
import bratenia.ccma.core.ui.controls.menus.ActionMenuItem;
import bratenia.ccma.core.ui.controls.menu.DynamicContextMenu;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.actions.ProfilerActionController;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.scene.Node;

final class AutoSelectMenu extends DynamicContextMenu {

	private final ActionMenuItem toggleItem;

	private String compoundSetName;

	public AutoSelectMenu(BatchContext host)
	{
		Preconditions.checkNotNull(host);

		ProfilerActionController actions = host.getActions();
		toggleItem = new ActionMenuItem(actions.activateAutomaticallyAction);
	}


	/**
	 * Rebuilt on every showing, so the item text and action match the cell that was clicked.
	 */
	@Override
	protected boolean prepare(Node owner)
	{
		CompoundSet selection = null;
		CompoundSet theSet = null;
		if (owner instanceof CompoundSetCell)
		{	
			/*
			 *  The contents depend on the selection state of the model and on
			 * the status of the cell: if no selection, the menu items correspond to
			 * the clicked cell, if a selection, the items depend on whether we clicked
			 * on a non-selected cell or on a selected cell.
			 */
			selection = ((CompoundSetCell) owner).getListView().getSelectionModel().getSelectedItem();
			theSet = ((CompoundSetCell) owner).getItem();
		}
		compoundSetName = theSet != null ? theSet.getName() : null;

		getItems().clear();

		// Clicking a cell other than the selected one leaves the menu empty. The selected cell
		// shows the toggle only when its set is enabled.
		if (theSet == null)
			//no compound set selected...default is shown in the menu
			getItems().addAll(toggleItem);
		else if (selection == theSet)
		{
			if (theSet.isEnabled())
				getItems().add(toggleItem);
		} 

		// The preference is a comma-joined list of set names. The set is read once here, and both
		// actions write back that copy, overwriting the stored list.
		String autoSelectSetsStr = Config.getString("profiler.autoactive.cmpsets");
		Set<String> autoSelectSets = new HashSet<>(Arrays.asList(autoSelectSetsStr.split(",")));
		//set menu options to correct values
		if(autoSelectSets.contains(compoundSetName))
		{
			toggleItem.setText("Turn off automatic selection");
			toggleItem.setOnAction((ActionEvent t) -> {
				autoSelectSets.remove(compoundSetName);
				// Drops a stray lone-comma entry before rejoining. Names come back in HashSet
				// order, not the stored order.
				autoSelectSets.remove(",");
				Config.put("profiler.autoactive.cmpsets", String.join(",", new ArrayList<>(autoSelectSets)));
			});
		}
		else
		{
			toggleItem.setText("Turn on automatic selection");
			toggleItem.setOnAction((ActionEvent t) -> {
				// With no clicked set there is nothing to add, so the action does nothing.
				if (compoundSetName == null)
					return;
				autoSelectSets.add(compoundSetName);
				autoSelectSets.remove(",");
				Config.put("profiler.autoactive.cmpsets", String.join(",", new ArrayList<>(autoSelectSets)));
			});
		}

		return super.prepare(owner);
	}


}
