package bratenia.ccma.common.ui.action.core;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCombination;

/**
 * Builds an {@link AppAction}: {@code AppActionBuilder.create().name(..).icon(..).hotKey(..).onAction(..).build()}.
 */
public final class AppActionBuilder
{
	private String name;
	private String icon;
	private String hotKey;
	private EventHandler<ActionEvent> handler;
	private Node graphic;

	private AppActionBuilder()
	{
	}

	public static AppActionBuilder create()
	{
		return new AppActionBuilder();
	}

	public AppActionBuilder name(String name)
	{
		this.name = name;
		return this;
	}

	/** @param icon the resource path of the icon */
	public AppActionBuilder icon(String icon)
	{
		this.icon = icon;
		return this;
	}

	/** @param hotKey a key combination in JavaFX form ("Shortcut+S"); blank for none */
	public AppActionBuilder hotKey(String hotKey)
	{
		// Stored as given; of hotKey and accelerator, the one called last wins.
		this.hotKey = hotKey;
		return this;
	}

	public AppActionBuilder onAction(EventHandler<ActionEvent> handler)
	{
		this.handler = handler;
		return this;
	}

	/** @param key the key combination, or null for none */
	public AppActionBuilder accelerator(KeyCombination key)
	{
		// KeyCombination.getName gives the same text form that hotKey takes, e.g. "Shortcut+S".
		this.hotKey = key == null ? null : key.getName();
		return this;
	}

	/** @param graphic a graphic shown instead of the icon */
	public AppActionBuilder graphic(Node graphic)
	{
		this.graphic = graphic;
		return this;
	}

	public AppAction build()
	{
		// Settings left unset stay null. Each call makes a new action from the current settings.
		return new AppAction(name, icon, hotKey, handler, graphic);
	}
}
