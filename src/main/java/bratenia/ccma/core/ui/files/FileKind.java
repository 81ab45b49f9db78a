package bratenia.ccma.core.ui.files;

import bratenia.ccma.core.ui.file.ExtensionFilter;

import java.util.List;

/**
 * The kinds of document the batch wizards choose, with their file name extensions.
 */
public enum FileKind
{
	/** Profiler documents */
	CNX(ExtensionFilter.PROFILE_EXTENSION);

	private final List<String> extensions;

	FileKind(String... extensions)
	{
		// List.of copies the extensions into an unmodifiable list and throws on a null one.
		this.extensions = List.of(extensions);
	}

	/** @return the extensions, without dot */
	public List<String> extensions()
	{
		return extensions;
	}
}
