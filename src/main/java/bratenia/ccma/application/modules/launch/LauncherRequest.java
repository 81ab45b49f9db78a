package bratenia.ccma.application.modules.launch;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.OpenRequest;

/**
 * What a start without arguments does: the launcher asks which program to open.
 */
public final class LauncherRequest
{
	public void execute()
	{
		// LAUNCHER with no file shows the program chooser.
		new OpenRequest(AppType.LAUNCHER, null).execute();
	}
}
