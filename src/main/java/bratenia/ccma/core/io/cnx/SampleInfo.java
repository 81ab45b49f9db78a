package bratenia.ccma.core.io.cnx;

import java.io.File;
import java.util.Properties;

/**
 * What a .cnx document records about its sample besides the spectrum: the data file the spectrum came from.
 */
public final class SampleInfo
{
	private static final String SOURCE = "sample.source";

	private final File source;

	/**
	 * @param source the data file the spectrum was read from, may be {@code null}
	 */
	public SampleInfo(File source)
	{
		// null is replaced by an empty path, so store() always has a path to write.
		this.source = source == null ? new File("") : source;
	}

	public SampleInfo(SampleInfo other)
	{
		// This reuses other's source file; SampleInfo has no other state.
		this(other.source);
	}

	/** @return the data file the spectrum was read from (an empty name if unknown) */
	public File getSource()
	{
		return source;
	}

	void store(Properties header)
	{
		header.setProperty(SOURCE, source.getPath());
	}

	static SampleInfo load(Properties header)
	{
		// A header without the key gives the same source as a null one.
		return new SampleInfo(new File(header.getProperty(SOURCE, "")));
	}
}
