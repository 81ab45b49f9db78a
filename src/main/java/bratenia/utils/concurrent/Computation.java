package bratenia.utils.concurrent;

import bratenia.utils.checks.Checks;

/**
 * A value made on the graphics thread for a caller on any thread: {@link #run()} makes it there and waits for it.
 *
 * @param <T> the type of the value
 */
public abstract class Computation<T>
{
	/** Makes the value; called on the graphics thread. */
	public abstract T createForm();

	/** @return the value made on the graphics thread */
	public T run()
	{
		// Carries the value out of the lambda; it stays null if the wait is interrupted before
		// createForm returns.
		Object[] result = new Object[1];
		Checks.run(() -> result[0] = createForm());
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}
}
