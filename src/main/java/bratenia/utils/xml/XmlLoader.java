package bratenia.utils.xml;

import bratenia.utils.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads and saves objects of one type as XML documents of one {@link XmlFormat}.
 *
 * @param <T> the type read and written
 */
public class XmlLoader<T>
{
	private final XmlFormat format;

	public XmlLoader(Class<? extends XmlFormat> formatClass)
	{
		try
		{
			Constructor<? extends XmlFormat> constructor = formatClass.getDeclaredConstructor();
			// Lets a format with a non-public no-argument constructor be created.
			constructor.setAccessible(true);
			format = constructor.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			// A format class without a no-argument constructor fails here, at construction.
			throw new IllegalArgumentException("cannot create " + formatClass, e);
		}
	}

	/** Sets whether each rule set applies only to elements of its own namespace (the default). */
	public void setStrict(boolean strict)
	{
		format.strict = strict;
	}

	/** @return the object read from the file, or null if it cannot be read */
	public T load(Path path)
	{
		// The stream is closed after parsing; failing to open or close it also gives null.
		try (InputStream in = Files.newInputStream(path))
		{
			return load(in);
		}
		catch (IOException e)
		{
			Log.warn("cannot read " + path + ": " + e.getMessage());
			return null;
		}
	}

	/** @return the object read from the bytes, or null if they cannot be read */
	public T load(byte[] data)
	{
		return load(new ByteArrayInputStream(data));
	}

	/** @return the object read from the stream, or null if it cannot be read */
	@SuppressWarnings("unchecked")
	public T load(InputStream in)
	{
		// Unchecked: a wrong type surfaces only where the caller uses the result as T.
		return (T) format.parse(in);
	}

	/** @return true if the object was written to the file */
	public boolean save(T value, Path path)
	{
		// Opening truncates an existing file, so a failed save can leave it empty or partial.
		try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8))
		{
			XmlWriter writer = new XmlWriter(out);
			// A read-only format's UnsupportedOperationException and XmlWriter's
			// UncheckedIOException end up as false.
			format.write(writer, value);
			writer.flush();
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			Log.warn("cannot write " + path + ": " + e);
			return false;
		}
	}
}
