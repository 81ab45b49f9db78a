package bratenia.ccma.application;

import bratenia.ccma.ph.csi.IntegerValueFactory;

/**
 * How the spectrum details show their numbers: the fraction digits of each kind of value.
 */
public final class ValueFormats
{
	/** a pH value */
	public static final IntegerValueFactory PH_FORMAT = IntegerValueFactory.create(0.0, 14.0, 2, 2);

	/** a temperature, K */
	public static final IntegerValueFactory TEMPERATURE_FORMAT = IntegerValueFactory.create(0.0, Double.POSITIVE_INFINITY, 1, 2);

	/** a concentration */
	public static final IntegerValueFactory CONCENTRATION_FORMAT = IntegerValueFactory.create(0.0, Double.POSITIVE_INFINITY, 1, 4);

	/** a spectrometer frequency, MHz */
	public static final IntegerValueFactory FREQUENCY_FORMAT = IntegerValueFactory.create(0.0, Double.POSITIVE_INFINITY, 2, 4);

	/**
	 * Holds constants only. The three open-ended formats use positive infinity as their upper
	 * bound; PH_FORMAT matches FieldKeys.PH.
	 */
	private ValueFormats()
	{
	}
}
