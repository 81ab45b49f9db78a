package bratenia.ccma.application;

import bratenia.ccma.ph.csi.IntegerValueFactory;

/**
 * The allowed values of the Processor's numeric input fields.
 */
public final class FieldKeys
{
	/** a pH value */
	public static final IntegerValueFactory PH = IntegerValueFactory.create(0.0, 14.0, 2, 2);

	/** the uncertainty of a pH value */
	public static final IntegerValueFactory PH_UNCERTAINTY = IntegerValueFactory.create(0.01, 7.0, 2, 2);

	/** line broadening, Hz */
	public static final IntegerValueFactory LINE_BROADENING = IntegerValueFactory.create(0.0, 100.0, 1, 3);

	/** target maximum line width, Hz */
	public static final IntegerValueFactory MAX_LINEWIDTH = IntegerValueFactory.create(0.1, 100.0, 1, 3);

	/** line width shim correction aims for, Hz */
	public static final IntegerValueFactory SHIM_LINEWIDTH = IntegerValueFactory.create(0.1, 100.0, 1, 3);

	/**
	 * Holds constants only, so it is never instantiated. PH uses the same arguments as
	 * ValueFormats.PH_FORMAT, and SHIM_LINEWIDTH uses the same as MAX_LINEWIDTH.
	 */
	private FieldKeys()
	{
	}
}
