package bratenia.ccma.profiler;

import bratenia.ccma.model.profile.data.key.ClusterKey;
import bratenia.ccma.profiler.actions.BatchContext;
import bratenia.ccma.profiler.core.tasks.file.OpenSpectrumTask;
import bratenia.utils.checks.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** A Profiler window with the shipped sample document open, for the tests of its tasks. */
public final class ProfilerFixture
{
	private ProfilerFixture()
	{
	}

	/** Opens a Profiler on a copy of the sample document in the folder. */
	public static BatchContext open(Path dir) throws Exception
	{
		// Registers the primary stage first, so the toolkit is running even when this fixture is
		// used without a test class's own setup.
		FxToolkit.registerPrimaryStage();
		Path file = dir.resolve("sample.cnx");
		try (InputStream in = ProfilerFixture.class.getResourceAsStream("/samples/profiler.cnx"))
		{
			// Files.copy fails when the target exists, so each folder can be opened by this method
			// only once.
			Files.copy(in, file);
		}
		// A one-element array, because a lambda cannot assign a local variable.
		BatchContext[] host = new BatchContext[1];
		Checks.run(() -> host[0] = new BatchContext());
		new OpenSpectrumTask(host[0], file).run();
		WaitForAsyncUtils.waitForFxEvents();
		return host[0];
	}

	/** Selects the first compounds of the main profile; returns them. */
	public static List<ClusterKey> select(BatchContext host, int count)
	{
		// A count above the number of active keys selects them all; zero selects none.
		List<ClusterKey> keys = host.getMetadata().getMetaProfile().activeKeys().stream().limit(count)
			.collect(Collectors.toList());
		Checks.run(() -> host.getMetadata().setSelectedKeys(keys));
		return keys;
	}

	/** Closes the window. */
	public static void close(BatchContext host) throws IOException
	{
		// Null is accepted, so teardown still works when opening failed before a host was
		// returned.
		if (host != null)
			Checks.run(host::dispose);
	}
}
