package bratenia.utils.threading;

import bratenia.utils.checks.Checks;

/**
 * A value computed on the graphics thread: {@link #evaluate()} runs {@link #compute()} there,
 * waits and returns its result.
 */
public abstract class Computation<T>
{
	protected abstract T compute();

	public T evaluate()
	{
		// Holder array: a lambda can change a local's contents but not reassign it.
		final Object[] result = new Object[1];
		Checks.run(() -> result[0] = compute());
		@SuppressWarnings("unchecked")
		T ret = (T) result[0];
		return ret;
	}
}
