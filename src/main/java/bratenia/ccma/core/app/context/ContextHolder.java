package bratenia.ccma.core.app.context;

import bratenia.ccma.core.ui.stage.owner.WindowHolder;

/**
 * Something that runs inside a program window (an editor, a tool): it knows the window that owns
 * its dialogs.
 */
public interface ContextHolder
{
	/** @return the window owning this context's dialogs, or null */
	WindowHolder getWindowHolder();
}
