package bratenia.ccma.core.ui.layout;

import javafx.scene.text.Font;

/**
 * Converts layout sizes given in units of the default font size into pixels, so layouts follow the font scale.
 */
public final class LayoutScale
{
	/**
	 * Read once when the class loads; later changes to the default font are not followed. At 13
	 * pixels, scale(2) is 26.
	 */
	private static final double UNIT = Font.getDefault().getSize();

	private LayoutScale()
	{
	}

	/**
	 * Returns the pixel size of the given number of font-size units.
	 */
	public static double scale(double units)
	{
		return units * UNIT;
	}
}
