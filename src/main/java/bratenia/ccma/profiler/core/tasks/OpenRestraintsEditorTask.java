/*
 * Needs no host: it asks the application-wide ModuleManager singleton to open the AUTOFITRESEDITOR
 * module, with null as its second argument.
 */
package bratenia.ccma.profiler.core.tasks;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.ModuleManager;
import bratenia.utils.tasks.BackgroundTask;

/**
 * Opens a window of the autofit restraints editor.
 */
public final class OpenRestraintsEditorTask extends BackgroundTask
{
	public OpenRestraintsEditorTask()
	{
		super(true, false);
	}

	@Override
	public void run()
	{
		super.run();
		ModuleManager.getInstance().open(AppType.AUTOFITRESEDITOR, null);
	}
}
