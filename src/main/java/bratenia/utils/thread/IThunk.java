package bratenia.utils.thread;

import bratenia.utils.checks.Checks;

/**
 * A computation run on the graphics thread whose result is handed back to the calling thread.
 *
 * @param <T> the result type
 */
public abstract class IThunk<T>
{
	/** The work; runs on the graphics thread. */
	public abstract T compute();

	/** Runs {@link #compute()} on the graphics thread, waits for it and returns its result. */
	public T execute()
	{
		// A one-element array, since the lambda cannot assign a local variable.
		Object[] result = new Object[1];
		Checks.run(() -> result[0] = compute());
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}
}
