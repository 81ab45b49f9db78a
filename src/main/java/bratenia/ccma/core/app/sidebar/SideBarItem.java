package bratenia.ccma.core.app.sidebar;

import javafx.scene.image.Image;

/**
 * Describes a pane of a program window's sidebar: its title, id and icon.
 */
public final class SideBarItem
{
	private final String name;
	private final String id;
	private final Image icon;

	/**
	 * @param name the title shown on the pane's tab
	 * @param id the id of the pane's tab
	 * @param icon the icon shown on the pane's tab, or null
	 * @param order the place of the pane among the sidebar's panes (the Processor's sidebar has one pane)
	 */
	public SideBarItem(String name, String id, Image icon, int order)
	{
		this.name = name;
		this.id = id;
		// The icon may be null, so users of getIcon must allow a tab with no icon.
		this.icon = icon;
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}

	public Image getIcon()
	{
		return icon;
	}
}
