package bratenia.ccma.core.ui.controls.menus;

import bratenia.ccma.common.ui.action.core.AppAction;
import bratenia.ccma.core.widgets.support.actions.ItemSpec;

import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

/**
 * A menu item showing an {@link AppAction}: its name, icon, key and enabled state; choosing it fires the action.
 */
public class ActionMenuItem extends MenuItem
{
	public ActionMenuItem(AppAction action)
	{
		// followed rather than bound, so that a menu may still set its own text
		setText(action.nameProperty().get());
		action.nameProperty().addListener((o, before, now) -> setText(now));
		disableProperty().bind(action.enabledProperty().not());
		setGraphic(icon(action.getIcon(), 16));
		// A null or blank hot key leaves the item without an accelerator; otherwise the text is
		// read as a key combination such as "Shortcut+S".
		if (action.getHotKey() != null && !action.getHotKey().isBlank())
			setAccelerator(KeyCombination.valueOf(action.getHotKey()));
		setOnAction(e -> action.fire());
	}

	/** An item with no text or action yet. */
	public ActionMenuItem()
	{
	}

	/** An item showing the text and icon of the spec and doing its action. */
	public ActionMenuItem(ItemSpec spec)
	{
		// Unlike the action constructor, this item gets no accelerator and no binding of its
		// disabled state.
		super(spec.getText(), icon(spec.getIcon(), 16));
		setOnAction(spec.getOnAction());
	}

	/** @return the icon at the resource path shown at the size, or null for no path */
	static ImageView icon(String path, double size)
	{
		// A null path gives no graphic at all.
		if (path == null)
			return null;
		// The path is resolved against this class, so a path without a leading slash is relative
		// to this package.
		ImageView view = new ImageView(new Image(ActionMenuItem.class.getResource(path).toExternalForm()));
		// The ratio is not preserved, so the image is scaled to exactly size by size, e.g. 16 by
		// 16.
		view.setFitWidth(size);
		view.setFitHeight(size);
		return view;
	}
}
