package bratenia.ccma.core.ui.data;

/**
 * The document file types of the editors, by extension.
 */
public enum FileType
{
	/** Reference card (MetaCompound XML). */
	XMC(".xmc"),
	/** Autofit restraints (metaprofile XML). */
	XFT(".xft"),
	/** Tab-separated values. */
	TSV(".tsv");

	private final String extension;

	FileType(String extension)
	{
		this.extension = extension;
	}

	/** @return the extension with its dot */
	public String getExtension()
	{
		return extension;
	}

	/** @return the glob pattern of the file names, e.g. {@code *.xmc} */
	public String getPattern()
	{
		// For XMC this gives "*.xmc", the pattern RefCardLibrary matches card files with.
		return "*" + extension;
	}

	/** @return true if the file's name has this type's extension (in any case) */
	public boolean matches(java.nio.file.Path file)
	{
		// Lower-casing the name works because every extension here is lower case; a path with no
		// file name, such as a root, never matches.
		return file.getFileName() != null && file.getFileName().toString().toLowerCase().endsWith(extension);
	}
}
