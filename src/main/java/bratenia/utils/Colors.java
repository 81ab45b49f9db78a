package bratenia.utils;

import javafx.scene.paint.Color;

/**
 * Conversions between JavaFX colours and packed 0xRRGGBB integers, as colours are stored in files.
 */
public final class Colors
{
	private Colors()
	{
	}

	/** @return the opaque colour of a packed 0xRRGGBB value */
	public static Color fromRgb(int rgb)
	{
		// Bits above the low 24 are ignored, so 0xFF336699 gives the same colour as 0x336699.
		return Color.rgb((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
	}

	/** @return the colour packed as 0xRRGGBB (alpha dropped) */
	public static int toRgb(Color color)
	{
		// Each channel is rounded: a red of 0.5 gives 127.5, which packs as 128.
		return ((int) Math.round(color.getRed() * 255) << 16) | ((int) Math.round(color.getGreen() * 255) << 8)
			| (int) Math.round(color.getBlue() * 255);
	}
}
