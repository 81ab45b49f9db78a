package bratenia.ccma.gui;

import bratenia.ccma.ph.csi.IntegerValueFactory;

/**
 * The allowed values of the batch wizard's range fields.
 */
public final class WizardFieldKeys
{
	/** ends of a region to delete, ppm */
	public static final IntegerValueFactory WATER_RANGE = IntegerValueFactory.create(-50.0, 250.0, 2, 4);

	/**
	 * Not instantiable; the class only holds field value factories.
	 */
	private WizardFieldKeys()
	{
	}
}
