package bratenia.ccma.core.editor.sidebar;

import bratenia.ccma.core.model.events.ModelListener;

/**
 * Whether an editor's left and right sidebars show; listeners hear {@link Event}s when that changes.
 */
public interface SidebarEvents
{
	/** The changes fired. */
	enum Event
	{
		/**
		 * One constant per side, fired when that side's visibility changes.
		 */
		SHOW_LEFT_SIDEBAR, SHOW_RIGHT_SIDEBAR
	}

	boolean isLeftSidebarVisible();

	void setLeftSidebarVisible(boolean visible);

	boolean isRightSidebarVisible();

	void setRightSidebarVisible(boolean visible);

	/**
	 * The changes name the Event values the listener wants to hear.
	 */
	void addListener(ModelListener listener, Object... changes);

	void removeListener(ModelListener listener);
}
