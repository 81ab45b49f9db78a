package bratenia.ccma.application.modules.parsing;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.modules.OpenRequest;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns start arguments into open requests: a command line names a program and optionally a file
 * ({@code refeditor card.xmc}); bare files (as the desktop hands them over) go to the program
 * their extension belongs to.
 */
public final class OpenArgsParser
{
	/**
	 * A quoted part yields group 1 without its quotes, anything else a run of non-spaces:
	 * refeditor "my card.xmc" gives [refeditor, my card.xmc].
	 */
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private static final Map<String, AppType> PROGRAM_OF_EXTENSION = Map.of(
			"xmc", AppType.REFEDITOR,
			"xft", AppType.AUTOFITRESEDITOR,
			"tsv", AppType.AUTOFITRESEDITOR,
			"cnx", AppType.PROFILER,
			"jjj", AppType.PROCESSOR,
			"jjh5", AppType.PROCESSOR,
			"sim", AppType.SIMULATOR);

	private OpenArgsParser()
	{
	}

	/**
	 * Parses "program [file]"; a part in double quotes may hold spaces.
	 *
	 * @return the requests, or null when the line names no program or holds more than one file
	 */
	public static List<OpenRequest> parse(String commandline)
	{
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(commandline);
		while (m.find())
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
		// A line with no parts, or with more than a program and one file, is rejected.
		if (tokens.isEmpty() || tokens.size() > 2)
			return null;
		AppType app = null;
		for (AppType t : AppType.values())
		{
			// The match ignores case, so RefEditor selects REFEDITOR. Every program name is
			// accepted, including launcher.
			if (t.getName().equals(tokens.get(0).toLowerCase(Locale.ROOT)))
				app = t;
		}
		if (app == null)
			return null;
		// The file path is kept as given, so a relative path resolves later against the working
		// directory.
		return List.of(new OpenRequest(app, tokens.size() == 2 ? Paths.get(tokens.get(1)) : null));
	}

	/** @return one request per file, or null when a file belongs to no program */
	public static List<OpenRequest> parse(List<Path> files)
	{
		List<OpenRequest> requests = new ArrayList<>();
		for (Path file : files)
		{
			String name = file.getFileName().toString();
			// The extension is the text after the last dot, lower-cased: Scan.JJH5 gives jjh5 and
			// so PROCESSOR. A name without a dot is looked up whole.
			AppType app = PROGRAM_OF_EXTENSION.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
			// One unknown file rejects the whole list; an empty list gives an empty list.
			if (app == null)
				return null;
			requests.add(new OpenRequest(app, file));
		}
		return requests;
	}
}
