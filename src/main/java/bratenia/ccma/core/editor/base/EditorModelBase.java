package bratenia.ccma.core.editor.base;

import bratenia.ccma.core.editor.document.DocumentModel;
import bratenia.ccma.core.editor.sidebar.SidebarEvents;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.model.events.ModelListeners;
import bratenia.utils.Equality;
import bratenia.utils.checks.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Base of an editor's model: the document's file and unsaved-changes flag, the sidebars' visibility and
 * the listeners told of changes. Changed and read on the graphics thread; setters called elsewhere hop to it.
 */
public abstract class EditorModelBase implements DocumentModel, SidebarEvents
{
	/** Changes of the document fired by this base. */
	public enum Change
	{
		DOCUMENT_FILE, DIRTY
	}

	/** Where in the document the user works (a selection, a focused item); editors define their own. */
	public interface Context
	{
	}

	/** The document's file, and whether the user chose it (or it is a default name not yet saved). */
	public static final class Source
	{
		private final Path path;
		private final boolean userDefined;

		public Source(Path path, boolean userDefined)
		{
			// The path must not be null. An editor without a document holds a null Source instead.
			this.path = Objects.requireNonNull(path);
			this.userDefined = userDefined;
		}

		public Path getPath()
		{
			return path;
		}

		/** @return true for a file the user opened or saved to, false for a default name */
		public boolean isUserDefined()
		{
			return userDefined;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Source && ((Source) o).path.equals(path) && ((Source) o).userDefined == userDefined;
		}

		@Override
		public int hashCode()
		{
			// Equal sources share path and flag, so this hash agrees with equals.
			return path.hashCode() * 2 + (userDefined ? 1 : 0);
		}
	}

	private final ModelListeners listeners = new ModelListeners();
	private Source source;
	private boolean dirty;
	private boolean leftSidebar = true, rightSidebar = true;
	private Context context;

	/** Adds a listener for the given changes, or for all changes when none are given. */
	@Override
	public void addListener(ModelListener listener, Object... changes)
	{
		listeners.add(listener, changes);
	}

	@Override
	public void removeListener(ModelListener listener)
	{
		listeners.remove(listener);
	}

	/** Tells the listeners registered for the change (or for all changes) of it. */
	protected void firePropertyChanged(Object change)
	{
		listeners.fire(change);
	}

	/** Drops all listeners: the model is no longer used. */
	public void release()
	{
		// After this, firing reaches no listener, including ones added by subclasses.
		listeners.clear();
	}

	@Override
	public void reset()
	{
		// Each setter fires only if its value actually changes. An editor already empty and clean
		// fires nothing.
		setDocumentSource(null);
		setDirty(false);
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	@Override
	public Source getDocumentSource()
	{
		return source;
	}

	@Override
	public void setDocumentSource(Source source)
	{
		Checks.run(() -> {
			// Comparing before assigning means listeners are told only of an actual change.
			// Setting the same source again is silent.
			if (!Equality.equal(source, this.source))
			{
				this.source = source;
				firePropertyChanged(Change.DOCUMENT_FILE);
			}
		});
	}

	/** @return true while the editor holds a document */
	public boolean isDocumentOpen()
	{
		// A document is open exactly when it has a source.
		return source != null;
	}

	/** @return true when the document's file exists and cannot be written */
	public boolean isReadOnly()
	{
		// A default name is never read-only, and neither is a file that does not exist yet.
		return source != null && source.isUserDefined() && Files.exists(source.getPath())
			&& !Files.isWritable(source.getPath());
	}

	/** @return true when Save can write where the document goes: a new document, or a file in a writable folder */
	public boolean isWritable()
	{
		if (source == null || !source.isUserDefined())
			return true;
		// toAbsolutePath gives a relative path a parent folder. A root path has none, so it counts
		// as not writable.
		Path dir = source.getPath().toAbsolutePath().getParent();
		return dir != null && Files.isWritable(dir);
	}

	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	@Override
	public void setDirty(boolean dirty)
	{
		Checks.run(() -> {
			if (dirty != this.dirty)
			{
				this.dirty = dirty;
				// The flag is compared on the graphics thread before it is changed, so repeated
				// calls with the same value fire once.
				firePropertyChanged(Change.DIRTY);
			}
		});
	}

	@Override
	public boolean isLeftSidebarVisible()
	{
		return leftSidebar;
	}

	@Override
	public void setLeftSidebarVisible(boolean visible)
	{
		Checks.run(() -> {
			if (visible != leftSidebar)
			{
				leftSidebar = visible;
				// Sidebar changes fire SidebarEvents values, not Change values. Listeners must
				// register for those events.
				firePropertyChanged(Event.SHOW_LEFT_SIDEBAR);
			}
		});
	}

	@Override
	public boolean isRightSidebarVisible()
	{
		return rightSidebar;
	}

	@Override
	public void setRightSidebarVisible(boolean visible)
	{
		Checks.run(() -> {
			if (visible != rightSidebar)
			{
				rightSidebar = visible;
				firePropertyChanged(Event.SHOW_RIGHT_SIDEBAR);
			}
		});
	}
}
