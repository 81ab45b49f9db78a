package bratenia.ccma.core.ui.controls.menus;

import bratenia.ccma.common.ui.action.core.AppAction;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

/**
 * A toolbar button showing an {@link AppAction}'s icon and name; pressing it fires the action.
 */
public class ActionButton extends Button
{
	public ActionButton(AppAction action)
	{
		// Name, tooltip and enabled state are bound, so they follow the action for as long as the
		// button lives.
		textProperty().bind(action.nameProperty());
		disableProperty().bind(action.enabledProperty().not());
		setGraphic(ActionMenuItem.icon(action.getIcon(), 24));
		Tooltip tip = new Tooltip();
		tip.textProperty().bind(action.nameProperty());
		setTooltip(tip);
		// Tab skips the button.
		setFocusTraversable(false);
		setOnAction(e -> action.fire());
	}
}
