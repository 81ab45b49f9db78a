package bratenia.ccma.application;

import java.util.Locale;

/**
 * The suite's programs. Each has a title and a name, the name being how the command line asks
 * for it (for example {@code refeditor}).
 */
public enum AppType
{
	PROFILER("Profiler"),
	PROCESSOR("Processor"),
	SIMULATOR("Simulator"),
	REFEDITOR("Reference Card Editor"),
	AUTOFITRESEDITOR("Autofit Restraints Editor"),
	LIBMAN("Library Manager"),
	CUSTOMIZER("Customizer"),
	PREFMAN("Preferences"),
	LAUNCHER("Launcher");

	private final String title;

	AppType(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	/** @return the command-line name */
	public String getName()
	{
		return name().toLowerCase(Locale.ROOT);
	}
}
