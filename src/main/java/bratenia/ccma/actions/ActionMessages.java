package bratenia.ccma.actions;

import org.eclipse.osgi.util.NLS;

/**
 * Names of actions shared between the programs.
 */
public class ActionMessages extends NLS
{
	/**
	 * Fills the $-suffixed fields from the bundle when the class is first loaded.
	 */
	static
	{
		NLS.initializeMessages("messages.en_US.action-messages", ActionMessages.class);
	}

	public static String sendToProfilerActionName$;
}
