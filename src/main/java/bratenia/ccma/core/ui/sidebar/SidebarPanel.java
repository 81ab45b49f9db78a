package bratenia.ccma.core.ui.sidebar;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

/**
 * A sidebar panel showing a value (for example the card being edited) as the text {@link #computeValue}
 * makes of it.
 */
public abstract class SidebarPanel extends BorderPane
{
	/** The key of the information panel. */
	public static final String PANEL_KEY = "info";

	private final Label text = new Label();
	private Object value;

	protected SidebarPanel()
	{
		text.setWrapText(true);
		text.setAlignment(Pos.TOP_LEFT);
		// The label may grow to the panel's full height, with the text kept at the top.
		text.setMaxHeight(Double.MAX_VALUE);
		setPadding(new Insets(6));
		setCenter(text);
	}

	public Object getValue()
	{
		return value;
	}

	/** Shows the value; call on the graphics thread. */
	public void setValue(Object value)
	{
		this.value = value;
		// String.valueOf shows a null result as "null"; the time passed is the current clock.
		text.setText(String.valueOf(computeValue(System.currentTimeMillis())));
	}

	/**
	 * @param time when the value was set (milliseconds)
	 * @return what to show for the value
	 */
	protected Object computeValue(long time)
	{
		return value;
	}

	public void dispose()
	{
		// Drops the value but leaves its text shown.
		value = null;
	}
}
