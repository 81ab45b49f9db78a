package bratenia.utils.fx;

import javafx.application.Platform;

/**
 * Runs {@link #run()} once on the JavaFX thread for any number of {@link #refresh()} requests made
 * before it gets there.
 */
public abstract class Refresher implements Runnable
{
	private boolean pending;

	/** Asks for a refresh. */
	public void refresh()
	{
		synchronized (this)
		{
			if (pending)
			{
				return;
			}
			pending = true;
		}
		Platform.runLater(() -> {
			synchronized (this)
			{
				// Cleared before run, so a refresh asked for during run schedules another pass.
				pending = false;
			}
			run();
		});
	}
}
