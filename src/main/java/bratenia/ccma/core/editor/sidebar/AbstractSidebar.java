package bratenia.ccma.core.editor.sidebar;

import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.core.editor.component.AbstractEditor;
import bratenia.ccma.core.model.events.ModelListener;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * An editor's main area: the content between a left and a right sidebar, each showing one of the panels
 * (chosen by a preference) and shown or hidden as the editor's {@link SidebarEvents} say. The dividers'
 * places are kept in preferences.
 */
public abstract class AbstractSidebar extends SplitPane
{
	private final SidebarEvents events;
	private final String leftLocKey;
	private final String rightLocKey;
	private final StackPane left = new StackPane();
	private final StackPane right = new StackPane();
	/**
	 * The sidebars are laid out again whenever either one is shown or hidden.
	 */
	private final ModelListener listener = change -> layoutItems();
	private Node content = new Pane();

	protected AbstractSidebar(AbstractEditor editor, String leftLocKey, String rightLocKey)
	{
		this.events = editor.getSidebarEvents();
		this.leftLocKey = leftLocKey;
		this.rightLocKey = rightLocKey;
		// Each sidebar is kept at least 160 wide, whatever its divider preference says.
		left.setMinWidth(160);
		right.setMinWidth(160);
		events.addListener(listener, SidebarEvents.Event.SHOW_LEFT_SIDEBAR, SidebarEvents.Event.SHOW_RIGHT_SIDEBAR);
		layoutItems();
	}

	/**
	 * Puts the panels in the sidebars: each shows the panel whose key its preference holds, else the default.
	 */
	protected void setPanels(Map<?, ?> panels, String leftPanelKey, String defaultLeft, String rightPanelKey,
		String defaultRight)
	{
		left.getChildren().setAll(panel(panels, leftPanelKey, defaultLeft));
		right.getChildren().setAll(panel(panels, rightPanelKey, defaultRight));
	}

	private static Node panel(Map<?, ?> panels, String prefKey, String defaultKey)
	{
		Object chosen = panels.get(Config.getString(prefKey));
		// A preference naming no known panel falls back to the default panel.
		return (Node) (chosen != null ? chosen : panels.get(defaultKey));
	}

	/** Sets the content shown between the sidebars. */
	public void setContent(Node content)
	{
		this.content = content;
		layoutItems();
	}

	private void layoutItems()
	{
		// Divider places are stored before the items are cleared, since clearing resets the
		// dividers.
		storeDividers();
		getItems().clear();
		if (events.isLeftSidebarVisible())
			getItems().add(left);
		getItems().add(content);
		if (events.isRightSidebarVisible())
			getItems().add(right);
		// There is one divider fewer than items. The left sidebar's divider is always first and
		// the right's always last; with both shown, divider 0 defaults to 0.25 and divider 1 to
		// 0.75.
		int n = getDividers().size();
		if (events.isLeftSidebarVisible())
			setDividerPosition(0, position(leftLocKey, 0.25));
		if (events.isRightSidebarVisible())
			setDividerPosition(n - 1, position(rightLocKey, 0.75));
	}

	private static double position(String key, double byDefault)
	{
		double p = Config.getDouble(key);
		// A stored place outside the open range 0 to 1 falls back to the default.
		return p > 0 && p < 1 ? p : byDefault;
	}

	private void storeDividers()
	{
		int n = getDividers().size();
		if (n == 0)
			return;
		// A divider is stored only while its sidebar is showing, so a hidden sidebar keeps its
		// last place.
		if (getItems().get(0) == left)
			Config.put(leftLocKey, getDividers().get(0).getPosition());
		if (getItems().get(getItems().size() - 1) == right)
			Config.put(rightLocKey, getDividers().get(n - 1).getPosition());
	}

	public void dispose()
	{
		// Stores the dividers before unhooking from the sidebar events.
		storeDividers();
		events.removeListener(listener);
	}
}
