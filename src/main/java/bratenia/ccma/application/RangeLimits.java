package bratenia.ccma.application;

import bratenia.ccma.ph.csi.IntegerValueFactory;

/**
 * The allowed ends of the Processor preferences' range fields.
 */
public final class RangeLimits
{
	/** initial zoom, ppm */
	public static final IntegerValueFactory ZOOM = IntegerValueFactory.create(-50.0, 250.0, 2, 4);

	/** first order phase limits, degrees */
	public static final IntegerValueFactory LEFT_PHASE = IntegerValueFactory.create(-360.0, 360.0, 1, 2);

	/** zero order phase limits, degrees */
	public static final IntegerValueFactory RIGHT_PHASE = IntegerValueFactory.create(-360.0, 360.0, 1, 2);

	/**
	 * Holds constants only. LEFT_PHASE and RIGHT_PHASE are created with the same arguments, so
	 * both phase limits share one range.
	 */
	private RangeLimits()
	{
	}
}
