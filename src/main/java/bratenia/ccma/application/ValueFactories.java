package bratenia.ccma.application;

import bratenia.ccma.ph.csi.IntegerValueFactory;

/**
 * Value ranges of the program's numeric fields.
 */
public final class ValueFactories
{
	/** A factor to scale concentrations by: 0 to 1000, up to four decimals. */
	public static final IntegerValueFactory SCALE_FACTOR = IntegerValueFactory.create(0.0, 1000.0, 1, 4);

	/**
	 * Holds the shared constant only, so it is never instantiated.
	 */
	private ValueFactories()
	{
	}
}
