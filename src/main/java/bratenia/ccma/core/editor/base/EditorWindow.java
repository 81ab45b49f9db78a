package bratenia.ccma.core.editor.base;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.prefs.Config;
import bratenia.ccma.compoundfile.CompoundFileMessages;
import bratenia.ccma.core.editor.document.Document;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.ui.stage.owner.WindowHolder;
import bratenia.utils.io.PathUtils;

import javafx.geometry.Dimension2D;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;

/**
 * The window of an editor: its title names the document (with a star while it has unsaved changes) and the
 * program; its size and place can be kept in a preference.
 */
public abstract class EditorWindow extends WindowHolder implements Document
{
	/**
	 * The size an editor window is given when no stored geometry is restored.
	 */
	public static final Dimension2D DEFAULT_SIZE = new Dimension2D(960, 640);

	private final EditorModelBase model;
	private final String appTitle;
	private final ScrollPane contentHolder = new ScrollPane();
	/**
	 * Recomputes the title on every change it is registered for, whatever the change says.
	 */
	private final ModelListener titleListener = change -> setTitle(computeTitle());
	private String geometryKey;

	/**
	 * @param type the program
	 * @param model the editor's model
	 * @param title the window's title, or null for the program's
	 */
	protected EditorWindow(AppType type, EditorModelBase model, String title)
	{
		this.model = model;
		this.appTitle = title == null ? type.getTitle() : title;
		contentHolder.setFitToWidth(true);
		contentHolder.setFitToHeight(true);
		setScene(new Scene(contentHolder));
		setTitle(appTitle);
		// Only file and dirty changes retitle the window. A dirty document gives a title like
		// "*name - program".
		model.addListener(titleListener, EditorModelBase.Change.DOCUMENT_FILE, EditorModelBase.Change.DIRTY);
	}

	public void dispose()
	{
		// Unhooks the title listener so the model stops calling back into a window that is gone.
		model.removeListener(titleListener);
	}

	/** @return the holder of the window's content */
	protected ScrollPane getContentHolder()
	{
		return contentHolder;
	}

	/** @return the title: the document's name, a star for unsaved changes, and the program */
	protected String computeTitle()
	{
		EditorModelBase.Source source = model.getDocumentSource();
		String name = source == null ? CompoundFileMessages.untitledTitle$ : PathUtils.baseName(source.getPath());
		return (model.isDirty() ? "*" : "") + name + " - " + appTitle;
	}

	protected void setDefaultSize(Dimension2D size)
	{
		setWidth(size.getWidth());
		setHeight(size.getHeight());
	}

	/** Restores the window's place and size ("x,y,width,height") from the preference, if it holds them. */
	protected void setGeometryKey(String key)
	{
		geometryKey = key;
		// Anything other than exactly four comma-separated parts leaves the window as it is.
		String[] parts = Config.getString(key).split(",");
		if (parts.length != 4)
			return;
		try
		{
			// Width and height are parsed before anything is set, so a bad size leaves the place
			// and size unchanged.
			double w = Double.parseDouble(parts[2]), h = Double.parseDouble(parts[3]);
			setX(Double.parseDouble(parts[0]));
			setY(Double.parseDouble(parts[1]));
			setWidth(w);
			setHeight(h);
		}
		catch (NumberFormatException e)
		{
			// not a stored geometry: keep the default
		}
	}

	/** @param tracking whether the place and size are stored in the geometry preference when the window closes */
	protected void setSizeTracking(boolean tracking)
	{
		// Written in the same "x,y,width,height" order that setGeometryKey reads. Call
		// setGeometryKey first, or the put uses a null key.
		setOnHidden(!tracking ? null : e -> Config.put(geometryKey, getX() + "," + getY() + "," + getWidth() + ","
			+ getHeight()));
	}
}
