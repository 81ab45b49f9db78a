/*
 * Collects a menu item's text, icon path and action through chained setters, each returning the
 * builder itself, then hands them to a new ItemSpec on build.
 */
package bratenia.ccma.core.widgets.support.actions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Builds the {@link ItemSpec} of a menu item.
 */
public final class MenuBuilder
{
	private String text;
	private String icon;
	private EventHandler<ActionEvent> onAction;

	private MenuBuilder()
	{
	}

	public static MenuBuilder create()
	{
		return new MenuBuilder();
	}

	public MenuBuilder text(String newText)
	{
		text = newText;
		return this;
	}

	/** @param path the icon's resource path */
	public MenuBuilder icon(String path)
	{
		icon = path;
		return this;
	}

	public MenuBuilder onAction(EventHandler<ActionEvent> handler)
	{
		onAction = handler;
		return this;
	}

	/**
	 * Parts never set stay null; each call builds from the current values, so one builder can make
	 * several specs.
	 */
	public ItemSpec build()
	{
		return new ItemSpec(text, icon, onAction);
	}
}
