package bratenia.ccma.core.widgets.support.actions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * What a menu item shows and does: its text, its icon's resource path and its action.
 */
public final class ItemSpec
{
	private final String text;
	private final String icon;
	private final EventHandler<ActionEvent> onAction;

	/**
	 * Package-private, so specs come from MenuBuilder.build. Nothing is checked, so any of the
	 * three values may be null.
	 */
	ItemSpec(String text, String icon, EventHandler<ActionEvent> onAction)
	{
		this.text = text;
		this.icon = icon;
		this.onAction = onAction;
	}

	public String getText()
	{
		return text;
	}

	/** @return the icon's resource path, or null */
	public String getIcon()
	{
		return icon;
	}

	public EventHandler<ActionEvent> getOnAction()
	{
		return onAction;
	}
}
