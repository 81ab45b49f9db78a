package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.common.ui.dialog.page.PageTask;
import bratenia.ccma.common.ui.dialog.task.session.SessionAction;
import bratenia.ccma.core.ui.file.ExtensionFilter;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * A page task that looks through the chosen files and folders (searching folders through) for the files a filter
 * accepts. The scan fails if a chosen file or folder cannot be read or no file is accepted.
 */
public abstract class ScanTask<M extends WizardModel> extends PageTask<M>
{
	private final Path[] chosen;
	private final ExtensionFilter filter;
	/**
	 * Sorted, and a file chosen directly and also found inside a chosen folder is kept once.
	 */
	private final Set<Path> found = new TreeSet<>();
	private boolean unreadable;

	protected ScanTask(ConfigurablePage<M> step, Path[] files, ExtensionFilter filter)
	{
		super(step, SessionAction.NONE, true, false);
		// Copied, so later changes to the caller's array do not change the scan.
		this.chosen = files.clone();
		this.filter = filter;
	}

	@Override
	protected void load()
	{
		for (Path path : chosen)
			{
				try (Stream<Path> files = Files.walk(path))
					{
						// Walking a regular file yields just that file, so chosen files pass
						// through the filter too.
						files.filter(p -> Files.isRegularFile(p) && filter.accept(p)).forEach(found::add);
					}
				catch (IOException | UncheckedIOException e)
					{
						Log.warn("cannot scan " + path + ": " + e);
						unreadable = true;
					}
			}
	}

	/**
	 * Returns whether the scan failed: the task failed, a chosen file or folder could not be read, or no file was
	 * accepted.
	 */
	@Override
	public boolean hasFailed()
	{
		// An empty result counts as failure even when every path was read.
		return super.hasFailed() || unreadable || found.isEmpty();
	}

	/**
	 * Returns the files found, in order.
	 */
	public Set<Path> getFiles()
	{
		return found;
	}
}
