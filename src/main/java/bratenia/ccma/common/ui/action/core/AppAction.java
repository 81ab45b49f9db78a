package bratenia.ccma.common.ui.action.core;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

/**
 * A command of an editor, shown by menu items and toolbar buttons: its name, icon, key and whether it is
 * enabled. Change it on the graphics thread.
 */
public final class AppAction
{
	private final StringProperty name = new SimpleStringProperty();
	/**
	 * Enabled from the start.
	 */
	private final BooleanProperty enabled = new SimpleBooleanProperty(true);
	private final BooleanProperty selected = new SimpleBooleanProperty();
	/**
	 * Only the name is changeable; icon, key, handler and graphic are fixed when the action is
	 * built.
	 */
	private final String icon;
	private final String hotKey;
	private final EventHandler<ActionEvent> handler;
	private final Node graphic;

	/**
	 * Package-private, so actions are made through AppActionBuilder.
	 */
	AppAction(String name, String icon, String hotKey, EventHandler<ActionEvent> handler, Node graphic)
	{
		this.name.set(name);
		this.icon = icon;
		this.hotKey = hotKey;
		this.handler = handler;
		this.graphic = graphic;
	}

	/** Runs the command, if it is enabled. */
	public void fire()
	{
		// A disabled action or one with no handler does nothing. The event carries no source
		// control.
		if (isEnabled() && handler != null)
			handler.handle(new ActionEvent());
	}

	public StringProperty nameProperty()
	{
		return name;
	}

	public void setText(String name)
	{
		// Sets the name property, so controls bound to it update.
		this.name.set(name);
	}

	/** @return whether an action that toggles something has it on */
	public BooleanProperty selectedProperty()
	{
		return selected;
	}

	/** @return a graphic shown instead of the icon, or null */
	public Node getGraphic()
	{
		return graphic;
	}

	public BooleanProperty enabledProperty()
	{
		return enabled;
	}

	public boolean isEnabled()
	{
		return enabled.get();
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled.set(enabled);
	}

	/** @return the resource path of the icon, or null */
	public String getIcon()
	{
		return icon;
	}

	/** @return the key combination ("Shortcut+S"), or null */
	public String getHotKey()
	{
		return hotKey;
	}
}
