package bratenia.ccma.common.desktop;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * Draws the brand's wordmark and splash border onto images, in the brand font.
 */
public final class BrandingUtils
{
	private static final String BRAND_FONT = "TradeGothicLTStd-Light";
	private static final String WORDMARK = "Bratenia NMR Suite";
	private static final Color BRAND_COLOR = new Color(0x1f3a5f);

	private BrandingUtils()
	{
	}

	/** @return the brand font at size 1 (AWT names it as requested and renders the closest installed face) */
	public static Font getBrandFont()
	{
		// Size 1, so callers derive the size they need.
		return new Font(BRAND_FONT, Font.PLAIN, 1);
	}

	/**
	 * Draws the wordmark in the brand font onto a copy of the image.
	 * @param x left edge of the text, or its centre if centred
	 * @param y baseline of the text
	 * @param suffix smaller text after the wordmark, or null
	 * @param color text colour, or null for the brand colour
	 */
	public static Image drawWordmark(Image image, int x, int y, float size, boolean centred, String suffix, Color color)
	{
		// Draws on a copy; the given image is not changed.
		BufferedImage canvas = toBufferedImage(image);
		Graphics2D g = canvas.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(color == null ? BRAND_COLOR : color);
		Font font = getBrandFont().deriveFont(size);
		// The suffix is drawn at 60% of the size, so size 20 gives 12.
		Font small = font.deriveFont(size * 0.6f);
		// Both widths are measured first so the whole line, suffix included, can be centred. With
		// x=200, a wordmark of 150 and a suffix of 50, the line starts at 100.
		int width = g.getFontMetrics(font).stringWidth(WORDMARK);
		int suffixWidth = suffix == null ? 0 : g.getFontMetrics(small).stringWidth(" " + suffix);
		int left = centred ? x - (width + suffixWidth) / 2 : x;
		g.setFont(font);
		g.drawString(WORDMARK, left, y);
		if (suffix != null)
		{
			g.setFont(small);
			// The suffix follows the wordmark on the same baseline; its leading space is included
			// in the measured width.
			g.drawString(" " + suffix, left + width, y);
		}
		g.dispose();
		return toFxImage(canvas);
	}

	/**
	 * Rounds the image's corners and surrounds it with a soft drop shadow.
	 * @param arc corner diameter
	 * @param angle direction of the shadow in degrees (270 is straight down)
	 * @param shadow width of the shadow, added on every side
	 */
	public static Image addBorder(Image image, int arc, int angle, int shadow)
	{
		BufferedImage source = toBufferedImage(image);
		int w = source.getWidth();
		int h = source.getHeight();
		// The canvas grows by the shadow on every side: 400×300 with a shadow of 10 becomes
		// 420×320.
		BufferedImage result = new BufferedImage(w + 2 * shadow, h + 2 * shadow, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Offsets the shadow by half its width in the angle's direction. y is negated because
		// image y grows downward, so 270° gives dy = +shadow/2, which is down.
		double dx = Math.cos(Math.toRadians(angle)) * shadow / 2;
		double dy = -Math.sin(Math.toRadians(angle)) * shadow / 2;
		g.setColor(Color.BLACK);
		// Draws from the widest layer inward, each adding 0.5/shadow alpha, so the layers stack
		// and the shadow fades outward. The arc grows by 2i to keep the corners concentric.
		for (int i = shadow; i > 0; i--)
		{
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f / shadow));
			g.fill(new RoundRectangle2D.Double(shadow - i + dx, shadow - i + dy, w + 2 * i, h + 2 * i, arc + 2 * i, arc + 2 * i));
		}
		// Src replaces the shadow under the image with the image's own pixels, alpha included,
		// instead of blending; the clip rounds the corners.
		g.setComposite(AlphaComposite.Src);
		g.setClip(new RoundRectangle2D.Double(shadow, shadow, w, h, arc, arc));
		g.drawImage(source, shadow, shadow, null);
		g.dispose();
		return toFxImage(result);
	}

	/** @return an ARGB copy of the JavaFX image */
	public static BufferedImage toBufferedImage(Image image)
	{
		// Sizes are truncated to int, so a fractional width or height loses its remainder.
		int w = (int) image.getWidth();
		int h = (int) image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), pixels, 0, w);
		BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		ret.setRGB(0, 0, w, h, pixels, 0, w);
		return ret;
	}

	private static Image toFxImage(BufferedImage image)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		WritableImage ret = new WritableImage(w, h);
		// A null array makes getRGB allocate a new one.
		ret.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), image.getRGB(0, 0, w, h, null, 0, w), 0, w);
		return ret;
	}
}
