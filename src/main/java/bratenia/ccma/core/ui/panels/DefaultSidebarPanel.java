package bratenia.ccma.core.ui.panels;

import bratenia.ccma.core.ui.sidebar.SidebarPanel;

/**
 * The panel a sidebar shows unless the user chose another: the files pane, which shows its own controls.
 */
public abstract class DefaultSidebarPanel extends SidebarPanel
{
	/** The key of the default panel. */
	public static final String PANEL_KEY = "files";
}
