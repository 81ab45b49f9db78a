package bratenia.ccma.application.modules;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the start: the launcher, the usage note and the unavailable-program message.
 */
public class ModuleMessages extends NLS
{
	/**
	 * Fills the $-suffixed fields from the bundle when the class is first loaded.
	 */
	static
	{
		NLS.initializeMessages("messages.en_US.module-messages", ModuleMessages.class);
	}

	public static String launcherText$;
	public static String moduleUnavailableText$;
	public static String moduleUnavailableTitle$;
	public static String usageText$;
	public static String usageTitle$;
}
