package bratenia.ccma.autofit.task;

import bratenia.ccma.profiler.model.Metadata;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.checks.Checks;

/**
 * This task toggles whether the metadata enforces the transform windows.
 */
public final class ToggleTransformWindowsTask extends BackgroundTask
{
	/**
	 * The model's current setting is read at run time, not at construction.
	 */
	private final Metadata model;

	/**
	 * Constructs a new instance.
	 *
	 * @param newModel The model whose transform windows setting should be toggled by this
	 *                task, not {@code null}.
	 * @throws IllegalArgumentException if {@code newModel} is {@code null}.
	 */
	public ToggleTransformWindowsTask(Metadata newModel)
	{
		// this task is enabled as long as it is a valid object
		super(true, false);
		if (newModel == null)
			throw new IllegalArgumentException("received null parameter");

		model = newModel;
	}

	@Override
	public void run()
	{
		super.run();
		Checks.checkThread(true);

		// Each run flips the flag, so two runs leave it where it started.
		model.setTransformWindowsEnforced(!model.isTransformWindowsEnforced());
	}
}
